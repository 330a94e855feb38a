/*
 * Gives screens their show and hide transitions: each one fades or slides a node in or out. Before
 * adding its tween to the scene, each call runs startBlocking. The tween's repeat callback runs
 * stopBlocking and then an optional end action. Show and hide calls keep their end actions in
 * separate fields, and a hide with finish set also calls host.beginSceneLoad. Tweens are taken
 * from the shared TweenPool.
 */
package se.rx.imageine.jigsaw;

import se.rx.scenegl.InterpolatorCache;
import se.rx.scenegl.Screen;
import se.rx.gl.animation.AlphaTween;
import se.rx.gl.animation.TranslateTween;
import se.rx.gl.animation.TweenPool;
import se.rx.gl.scene.SceneNode;
import se.rx.imageine.ImagineGameView;

public abstract class BaseScreen extends Screen {
	
	protected final ImagineGameView host;
	
	public BaseScreen(ImagineGameView host) {
		super(host.getScene());
		this.host = host;
	}
	
	/**
	 * These are overwritten on each call, so if a second show starts before the first one's
	 * callback, both callbacks run the newer action.
	 */
	protected Runnable showEndAction = null;
	protected Runnable hideEndAction = null;
		
	private final Runnable showDone = new Runnable() {
		public void run() {
			BaseScreen.this.stopBlocking();
			if (BaseScreen.this.showEndAction != null) {
				BaseScreen.this.showEndAction.run();
			}
		}
	};
	
	private final Runnable hideDone = new Runnable() {
		public void run() {
			BaseScreen.this.stopBlocking();
			if (BaseScreen.this.hideEndAction != null) {
				BaseScreen.this.hideEndAction.run();
			}
		}
	};
	
	/**
	 * The end action runs before beginSceneLoad, so it still sees the screen before the next scene
	 * starts loading.
	 */
	private final Runnable hideAndFinish = new Runnable() {
		public void run() {
			BaseScreen.this.stopBlocking();
			if (BaseScreen.this.hideEndAction != null) {
				BaseScreen.this.hideEndAction.run();
			}
			BaseScreen.this.host.beginSceneLoad();
		}
	};
			
	protected void fadeIn(SceneNode node, long startTime) {
		fadeIn(node, startTime, null);
	}
	
	protected void fadeIn(SceneNode node, long startTime, Runnable endAction) {
		this.showEndAction = endAction;
		// Alpha goes from 0 to 255 (fully opaque) over a duration of 70, with a linear curve.
		AlphaTween fadeIn = TweenPool.getInstance().obtainAlpha(node, 0, 255, 70, InterpolatorCache.linear());
		fadeIn.setStartTime(startTime);
		fadeIn.setStartVisible(true);
		fadeIn.setOnRepeat(this.showDone);
		// Blocking starts before the tween is queued, so input stays blocked until showDone calls
		// stopBlocking.
		startBlocking();
		this.scene.addAnimation(fadeIn);
	}
	
	protected void slideIn(SceneNode node, boolean right, long startTime) {
		slideIn(node, right, startTime, null);
	}
	
	protected void slideIn(SceneNode node, boolean right, long startTime, Runnable endAction) {
		this.showEndAction = endAction;
		// Slide in from the right or the left
		float x2 = right ? this.scene.getWidth() : this.scene.getWidth()*-1;
		// The node starts one scene width off screen and ends at x 0, keeping its top. For a width
		// of 800 it starts at 800 when right is true and at -800 when it is false.
		TranslateTween slide = TweenPool.getInstance().obtainTranslateBounds(node, x2, node.getTop(), 
				0, node.getTop(), 400, InterpolatorCache.decelerate());
		slide.setOnRepeat(this.showDone);
		slide.setStartVisible(true);
		slide.setStartTime(startTime);
		startBlocking();
		this.scene.addAnimation(slide);	
	}
			
	protected void fadeOut(SceneNode node, boolean finish, long startTime) {
		fadeOut(node, finish, startTime, null);
	}
	
	protected void fadeOut(SceneNode node, boolean finish, long startTime, Runnable endAction) {
		this.hideEndAction = endAction;
		AlphaTween fadeOut = TweenPool.getInstance().obtainAlpha(node, 255, 0, 70, InterpolatorCache.linear());
		fadeOut.setStartTime(startTime);
		fadeOut.setStartVisible(true);
		fadeOut.setEndVisible(false);
		if (finish) {
			fadeOut.setOnRepeat(this.hideAndFinish);
		}
		else {
			fadeOut.setOnRepeat(this.hideDone);
		}
		startBlocking();
		this.scene.addAnimation(fadeOut);		
	}

	protected void slideOut(SceneNode node, boolean left, boolean finish, long startTime) {
		slideOut(node, left, finish, startTime, null);
	}
	
	protected void slideOut(SceneNode node, boolean left, boolean finish, long startTime, Runnable endAction) {
		this.hideEndAction = endAction;
		// This mirrors slideIn: the node moves from x 0 to -width when left is true and to +width
		// otherwise, then is hidden at the end.
		float x2 = left ? this.scene.getWidth() * -1 : this.scene.getWidth();
		TranslateTween slide = TweenPool.getInstance().obtainTranslateBounds(node, 0, node.getTop(), 
				x2, node.getTop(), 400, InterpolatorCache.accelerate());
		if (finish) {
			slide.setOnRepeat(this.hideAndFinish);
		}
		else {
			slide.setOnRepeat(this.hideDone);
		}
		slide.setStartTime(startTime);
		slide.setEndVisible(false);
		startBlocking();
		this.scene.addAnimation(slide);		
	}	
}
