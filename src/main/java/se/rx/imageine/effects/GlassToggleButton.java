/*
 * Draws a glass toggle button from a background bitmap, a translucent icon and a black text label.
 * The background is taken from the bitmap cache: onImageId when active, the shared
 * GLASS_BUTTON_OFF bitmap otherwise. The icon and label sit on opposite sides of the background,
 * and rightAligned mirrors their horizontal positions. setActive swaps only the background bitmap.
 */
package se.rx.imageine.effects;

import android.graphics.Color;

import se.rx.scenegl.Scene;
import se.rx.gl.scene.BitmapSprite;
import se.rx.gl.scene.SceneNode;
import se.rx.gl.scene.TextSprite;
import se.rx.gl.texture.BitmapCache;
import se.rx.gl.animation.RotateTween;
import se.rx.gl.animation.TweenPool;
import se.rx.gl.animation.TweenSet;
import se.rx.imageine.R;

public class GlassToggleButton extends SceneNode {
	private final int smallSize = 50, mediumSize = 100, largeSize = 200;
	private RotateTween fadeAnimation;
	private TweenSet pressAnimation, releaseAnimation, bounceAnimation;
	private Runnable clearFadeTask, clearPressTask, clearReleaseTask,
			clearBounceTask;
	private BitmapSprite background;
	private BitmapSprite icon;
	private boolean active, rightAligned;
	private BitmapCache resources;
	private TweenPool animator;
	private int onImageId;

	public GlassToggleButton(Scene scene, String label, int textSize,
			boolean active, boolean rightAligned, int onImageId, int symbol) {
		super(scene);
		clearFadeTask = new Runnable() {
			@Override
			public void run() {
				if (fadeAnimation.getRepeatCount() == 0) {
					fadeAnimation = null;
				}
			}
		};
		clearPressTask = new Runnable() {
			@Override
			public void run() {
				pressAnimation = null;
			}
		};
		clearReleaseTask = new Runnable() {
			@Override
			public void run() {
				releaseAnimation = null;
			}
		};
		clearBounceTask = new Runnable() {
			@Override
			public void run() {
				bounceAnimation = null;
			}
		};

		this.active = active;
		this.onImageId = onImageId;
		this.rightAligned = rightAligned;
		this.resources = renderer.getBitmapCache();
		this.animator = TweenPool.getInstance();
		this.background = new BitmapSprite(renderer, resources.get(active ? onImageId
				: R.id.GLASS_BUTTON_OFF));
		this.addChild(background);

		// Bounds are fitted to the background alone, before the icon and label are added.
		this.fitBoundsToAllChildren();

		icon = new BitmapSprite(renderer, resources.get(symbol));
		// The icon's centre is placed at 82.2% of the background width, or at 17.8% (1 - 0.822)
		// when right-aligned. The label below uses 41.6% or 58.4%, so icon and label always stay
		// on opposite halves.
		icon.alignTo(0.5f, 0.5f, background, rightAligned ? 1.0f - 0.822f
				: 0.822f, 0.5f);
		icon.setAlpha(208);
		addChild(icon);

		TextSprite text = new TextSprite(renderer, textSize, label,
				Color.BLACK, true);
		text.alignTo(0.5f, 0.5f, background, rightAligned ? 0.584f : 0.416f,
				0.5f);
		this.addChild(text);
	}

	/**
	 * The background is reloaded from the cache only when the state actually changes.
	 */
	public void setActive(boolean active) {
		if (active != this.active) {
			this.active = active;
			background.setBitmap(resources.get(active ? onImageId
					: R.id.GLASS_BUTTON_OFF));
		}
	}
}
