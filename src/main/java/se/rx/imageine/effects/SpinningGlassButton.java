/*
 * Draws a glass button from a background, an icon beside it, a translucent preview centred on the
 * icon, and a black label centred on the background. The background uses onImageId when active and
 * the shared GLASS_BUTTON_OFF bitmap otherwise. The icon uses offImageId when active and
 * GLASS_PREVIEW_OFF otherwise. When active, the preview spins endlessly about its centre. The spin
 * tween is kept in spinAnimation until clearSpinTask, run on repeat, sets it back to null after
 * its repeat count has dropped to 0.
 */
package se.rx.imageine.effects;

import android.graphics.Color;

import se.rx.scenegl.InterpolatorCache;
import se.rx.scenegl.Scene;
import se.rx.gl.scene.BitmapSprite;
import se.rx.gl.scene.SceneNode;
import se.rx.gl.scene.TextSprite;
import se.rx.gl.texture.BitmapCache;
import se.rx.gl.animation.RotateTween;
import se.rx.gl.animation.TweenPool;
import se.rx.gl.animation.TweenSet;
import se.rx.imageine.R;

public class SpinningGlassButton extends SceneNode {
	private final int smallSize = 50, mediumSize = 100, largeSize = 200;
	private RotateTween spinAnimation;
	private TweenSet pressAnimation, releaseAnimation, bounceAnimation;
	private Runnable clearSpinTask, clearPressTask, clearReleaseTask,
			clearBounceTask;
	private BitmapSprite background;
	private BitmapSprite preview;
	private BitmapSprite icon;
	private boolean active, rightAligned;
	private BitmapCache resources;
	private TweenPool animator;
	private int onImageId, offImageId;

	public SpinningGlassButton(Scene scene, String label, int textSize,
			boolean active, boolean rightAligned, int onImageId,
			int offImageId, int previewId) {
		super(scene);
		// The reference is dropped only when the repeat count is 0, so an endless spin (-1) keeps
		// its tween.
		clearSpinTask = new Runnable() {
			@Override
			public void run() {
				if (spinAnimation.getRepeatCount() == 0) {
					spinAnimation = null;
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
		this.offImageId = offImageId;
		this.rightAligned = rightAligned;
		this.resources = renderer.getBitmapCache();
		this.animator = TweenPool.getInstance();
		this.background = new BitmapSprite(renderer, resources.get(active ? onImageId
				: R.id.GLASS_BUTTON_OFF));
		this.addChild(background);

		// The icon choice is driven by active, just like the background bitmap.
		icon = new BitmapSprite(renderer, resources.get(active ? offImageId
				: R.id.GLASS_PREVIEW_OFF));
		// The fractions mirror each other: the icon point at 11/12 of its width meets the
		// background's left edge, or the point at 1/12 meets the right edge. The icon's top is
		// aligned with the background's top in both cases.
		if (rightAligned) {
			icon.alignTo(1 - 1 / 12f, 0, background, 0, 0);
		} else {
			icon.alignTo(1 / 12f, 0, background, 1, 0);
		}
		addChild(icon);

		// Bounds are fitted to the background and icon only; the preview and label are added
		// afterwards.
		this.fitBoundsToAllChildren();

		preview = new BitmapSprite(renderer, resources.get(previewId));
		// The preview is centred on the icon, not on the background.
		preview.alignTo(0.5f, 0.5f, icon, 0.5f, 0.5f);
		preview.setAlpha(208);
		addChild(preview);

		if (active) {
			spin();
		}

		TextSprite text = new TextSprite(renderer, textSize, label,
				Color.BLACK, true);
		text.alignTo(0.5f, 0.5f, background, 0.5f, 0.5f);
		this.addChild(text);
	}

	/**
	 * Turns a running finite spin into an endless one by setting its repeat count to -1. With no
	 * spin running, it starts a new endless linear rotation of the preview, 2800 ms per cycle. An
	 * already endless spin is left unchanged.
	 */
	public void spin() {
		if (spinAnimation != null && spinAnimation.getRepeatCount() != -1) {
			spinAnimation.setRepeatCount(-1);
		} else if (spinAnimation == null) {
			spinAnimation = animator.obtainRotate(preview, 0.5f, 0.5f, 2800,
					InterpolatorCache.linear());
			spinAnimation.setRepeatCount(-1);
			spinAnimation.setY(0, 0, -1);
			spinAnimation.setOnRepeat(clearSpinTask);
			renderer.addAnimation(spinAnimation);
		}
	}
}
