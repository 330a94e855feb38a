/*
 * Builds a square scene node holding one centred sprite that first shows the MEMORY_TILE_BACK
 * bitmap, and turns it like a card. flip() queues two chained 300 ms Y-axis rotations. The second
 * rotation swaps the sprite between the back bitmap and image as it starts. flip() returns the
 * time the turn ends, which can be passed to fadeOut().
 */
package se.rx.imageine.effects;

import android.graphics.Bitmap;

import se.rx.scenegl.InterpolatorCache;
import se.rx.scenegl.Scene;
import se.rx.gl.animation.AlphaTween;
import se.rx.gl.animation.RotateTween;
import se.rx.gl.animation.TweenPool;
import se.rx.gl.scene.BitmapSprite;
import se.rx.gl.scene.SceneNode;
import se.rx.gl.texture.BitmapCache;
import se.rx.imageine.R;

public class FlipTile extends SceneNode {

	public Bitmap image;
	public BitmapSprite face;
	/**
	 * False while the back bitmap is shown, as after construction; flip() toggles it as soon as
	 * the tweens are queued, before they play.
	 */
	public boolean showingBack;
	private BitmapCache resources;
	public final int tileIndex;
	public boolean animating;

	public FlipTile(Scene renderer, BitmapCache resources, Bitmap image, int index, int size) {
		super(renderer, size, size);
		this.resources = resources;
		this.face = new BitmapSprite(this.renderer, resources.get(R.id.MEMORY_TILE_BACK));
		face.alignTo(0.5f, 0.5f, this, 0.5f, 0.5f);
		addChild(face);
		this.tileIndex = index;
		this.image = image;
	}

	private Runnable frontAction = new Runnable() {
		@Override public void run() {
			face.setBitmap(image);
			// Re-centred after the swap because the new bitmap may differ in size.
			face.alignTo(0.5f, 0.5f, FlipTile.this, 0.5f, 0.5f);
		}
	};
	
	private Runnable backAction = new Runnable() {
		@Override public void run() {
			face.setBitmap(resources.get(R.id.MEMORY_TILE_BACK));
			face.alignTo(0.5f, 0.5f, FlipTile.this, 0.5f, 0.5f);
		}
	};
	
	public long flip() {
		TweenPool animator = TweenPool.getInstance();
		RotateTween t1 = animator.obtainRotate(this, 0.5f, 0.5f, 300, InterpolatorCache.accelerate());
		t1.setStartTime(renderer.getTimeSource().getTime());
		RotateTween t2 = animator.obtainRotate(this, 0.5f, 0.5f, 300, InterpolatorCache.decelerate());
		t2.setStartTime(t1.getEndTime());

		// The first tween turns the tile edge-on and the second starts from the opposite edge, so
		// the bitmap swap at its start is hidden.
		if (showingBack) {
			t1.setY(0, 90, 1);
			t2.setY(-90, 0, 1);
			t2.setOnStart(backAction);
		} else {
			t1.setY(0, -90, -1);
			t2.setY(90, 0, -1);
			t2.setOnStart(frontAction);
		}

		renderer.addAnimation(t1);
		renderer.addAnimation(t2);

		showingBack = !showingBack;
		return t2.getEndTime();
	}
	
	public void fadeOut(long timestamp) {
		AlphaTween fade = TweenPool.getInstance().obtainAlpha(this, 255, 0, 500, InterpolatorCache.accelerate());
		fade.setStartTime(timestamp + 500);
		renderer.addAnimation(fade);
	}
	
}
