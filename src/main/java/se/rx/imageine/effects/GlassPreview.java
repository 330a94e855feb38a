/*
 * Builds a glass preview tile from a background sprite (the on or off bitmap, chosen by the active
 * state), an optional glow sprite that starts hidden, and a centred, translucent image sprite.
 * Spin, scale and flip animations come from the shared TweenPool and are handed to the renderer.
 * Each animation field holds a running tween until a Runnable registered with setOnRepeat sets it
 * back to null, and spinBy, startSpin, fadeInIfIdle and fadeToImage check those fields before
 * starting anything new. fadeInIfIdle shrinks the image and lights the glow; fadeToImage then
 * scales the image back and fades the glow, and it can flip the image edge-on, swap in a new
 * bitmap and flip it back.
 */
package se.rx.imageine.effects;

import android.graphics.Bitmap;

import se.rx.scenegl.InterpolatorCache;
import se.rx.scenegl.Scene;
import se.rx.gl.scene.BitmapSprite;
import se.rx.gl.scene.SceneNode;
import se.rx.gl.texture.BitmapCache;
import se.rx.gl.animation.AlphaTween;
import se.rx.gl.animation.FloatTween;
import se.rx.gl.animation.RotateTween;
import se.rx.gl.animation.TweenPool;
import se.rx.gl.animation.TweenSet;
import se.rx.imageine.R;

public class GlassPreview extends SceneNode {
	private final int smallSize = 50, mediumSize = 100, largeSize = 500;
	private RotateTween spinAnimation;
	private TweenSet  scaleSet, fadeInSet, fadeOutSet;
	private Runnable clearSpinTask, updateImageTask, clearScaleTask, clearFadeInTask, clearFadeOutTask;
	private BitmapSprite background, glow;
	private BitmapSprite image;
	private boolean active;
	private BitmapCache resources;
	private TweenPool animator;
	private Bitmap onImage, offImage, currentImage;

	public GlassPreview(Scene scene, boolean active, Bitmap onImage, Bitmap offImage, int imageId) {
		super(scene);
		// Runs at each repeat of the spin tween but drops the reference only once the repeat count
		// is 0. An endless spin (-1) keeps its tween, and a finished finite spin frees the field
		// so spinBy or startSpin can create a fresh one.
		clearSpinTask = new Runnable() {
			public void run() {
				if(spinAnimation.getRepeatCount() == 0) {
					spinAnimation = null;
				}
			}
		};
		// Runs when the flip-in rotation starts, which is when the image is edge-on, so the bitmap
		// swap is not visible. It does nothing when no bitmap is pending or when that bitmap is
		// already shown.
		updateImageTask = new Runnable() {
			public void run() {
				if(null != currentImage && image.getBitmap() != currentImage) {
					image.setBitmap(currentImage);
				}
			}
		};
		clearScaleTask = new Runnable() {
			@Override
			public void run() {
				scaleSet = null;
			}
		};
		clearFadeInTask = new Runnable() {
			@Override
			public void run() {
				fadeInSet = null;
			}
		};
		clearFadeOutTask = new Runnable() {
			@Override
			public void run() {
				fadeOutSet = null;
			}
		};

		this.active = active;
		this.onImage = onImage;
		this.offImage = offImage;
		this.resources = renderer.getBitmapCache();
		this.animator = TweenPool.getInstance();
		this.background = new BitmapSprite(renderer, active ? onImage : offImage);
		this.addChild(background);
		
		// The glow is optional; every later use of it checks for null first.
		if(resources.contains(R.id.GLASS_PREVIEW_GLOW)) {
			this.glow = new BitmapSprite(renderer, resources.get(R.id.GLASS_PREVIEW_GLOW));
			this.glow.setVisible(false);
			this.addChild(glow);
		}

		// Bounds are fitted before the image sprite is added, so they cover only the background
		// and the glow.
		this.fitBoundsToAllChildren();

		image = new BitmapSprite(renderer, resources.get(imageId));
		image.alignTo(0.5f, 0.5f, background, 0.5f, 0.5f);
		// An alpha of 208 out of 255 leaves the image slightly see-through.
		image.setAlpha(208);
		addChild(image);

		if(active) {
			startSpin();
		}
	}

	public GlassPreview(Scene scene, boolean active, int onImageId, int imageId) {
		this(scene, active, scene.getBitmapCache().get(onImageId), scene.getBitmapCache().get(R.id.GLASS_PREVIEW_OFF), imageId);
	}
	
	public void enlargeAt(float angleX, float angleY, float distance) {
		image.setScale(1.3f);
		image.setRotation3D(angleX, angleY, distance);
	}
	
	/**
	 * A finite spin that is already running gets one more repeat queued instead of a second tween.
	 * An endless spin (-1) is left alone. With no spin running, a one-shot 230 ms
	 * accelerate-decelerate rotation about the image centre is built from the given rotation.
	 */
	public void spinBy(int rotation) {
		if(spinAnimation != null && spinAnimation.getRepeatCount() != -1) {
			spinAnimation.setRepeatCount(spinAnimation.getRepeatCount() + 1);
		} else if(spinAnimation == null) {
			spinAnimation = animator.obtainRotate(image, 0.5f, 0.5f, 230, InterpolatorCache.accelerateDecelerate());
			spinAnimation.setRepeatCount(0);
			spinAnimation.setRotation(0, 0, rotation);
			spinAnimation.setOnRepeat(clearSpinTask);
			renderer.addAnimation(spinAnimation);
		}
	}
	/**
	 * Turns a running finite spin into an endless one by setting its repeat count to -1. With no
	 * spin running, it starts a new endless linear rotation of 2800 ms per cycle. An already
	 * endless spin is left unchanged.
	 */
	public void startSpin() {
		if(spinAnimation != null && spinAnimation.getRepeatCount() != -1) {
			spinAnimation.setRepeatCount(-1);
		} else if(spinAnimation == null) {
			spinAnimation = animator.obtainRotate(image, 0.5f, 0.5f, 2800, InterpolatorCache.linear());
			spinAnimation.setRepeatCount(-1);
			spinAnimation.setY(0, 0, -1);
			spinAnimation.setOnRepeat(clearSpinTask);
			renderer.addAnimation(spinAnimation);
		}
	}
	/**
	 * Acts only when the state changes. Turning the preview off does not cut the spin short: a
	 * repeat count of 0 lets the current turn finish, and clearSpinTask then drops the tween.
	 */
	public void setActive(boolean active) {
		if(active != this.active) {
			this.active = active;
			background.setBitmap(active ? onImage : offImage);
			if(active) {
				startSpin();
			} else if(spinAnimation != null) {
				spinAnimation.setRepeatCount(0);
			}
		}
	}
	public void setImage(Bitmap bitmap) {
		image.setBitmap(bitmap);
	}
	
	/**
	 * Starts only when no fade-in and no fade-out is pending, and returns whether it started. Over
	 * 50 ms it scales the image from its current scale to 0.85 and, if a glow exists, makes the
	 * glow visible and raises its alpha to 255.
	 */
	public boolean fadeInIfIdle() {
		if(fadeInSet == null && fadeOutSet == null) {
			fadeInSet = animator.obtainSet();
			fadeInSet.setStartTime(renderer.getTimeSource().getTime());

			FloatTween scaleIn = animator.obtainFloat(image, image.getScale(), 0.85f, 50, InterpolatorCache.linear());
			fadeInSet.addTween(scaleIn);
			
			if(null != glow) {
				AlphaTween glowIn = animator.obtainAlpha(glow, glow.getAlpha(), 255, 50, InterpolatorCache.linear());
				glowIn.setStartVisible(true);
				fadeInSet.addTween(glowIn);
			}

			fadeInSet.setOnRepeat(clearFadeInTask);
			renderer.addAnimation(fadeInSet);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Ignored while a fade-out is still pending. If a fade-in is pending, the fade-out starts at
	 * the fade-in's end time, so the two animations chain; otherwise it starts now.
	 */
	public void fadeToImage(Bitmap image) {
		/*
		 * Scale back up; with a new image, also flip the old one out and
		 * flip back in showing the new one
		 */
		if(fadeOutSet == null) {
			long startTime;
			
			if (fadeInSet != null) {
				startTime = fadeInSet.getEndTime();
			} else {
				startTime = renderer.getTimeSource().getTime();
			}
			
			fadeOutSet = animator.obtainSet();
			fadeOutSet.setStartTime(startTime);
			// Stored for updateImageTask, which applies it when the flip is at its midpoint.
			currentImage = image;
			
			if(null != glow) {
				AlphaTween glowOut = animator.obtainAlpha(glow, glow.getAlpha(), 0, 500, InterpolatorCache.linear());
				glowOut.setEndVisible(false);
				fadeOutSet.addTween(glowOut);
				glowOut.setStartTime(startTime);
			}

			// The parameter shadows the field here: the null check is on the new bitmap, while
			// this.image is the sprite being animated.
			if (null != image) {
				FloatTween scaleOut = animator.obtainFloat(this.image,
						this.image.getScale(), 1F, 500L,
						InterpolatorCache.accelerate());
				fadeOutSet.addTween(scaleOut);
				scaleOut.setStartTime(startTime);

				// Timeline from a start time t: the scale back to 1 runs from t to t+500, the flip
				// out from 0 to -90 degrees about Y runs from t to t+400, and the flip in from 90
				// to 0 runs from t+400 to t+800. The bitmap swap happens at t+400.
				RotateTween rotateOut = animator.obtainRotate(this.image, 0.5f, 0.5f, 400L,
						InterpolatorCache.accelerate());
				rotateOut.setY(0F, -90F, -1);
				fadeOutSet.addTween(rotateOut);
				rotateOut.setStartTime(startTime);

				RotateTween rotateIn = animator.obtainRotate(this.image, 0.5f, 0.5f, 400,
						InterpolatorCache.decelerate());
				rotateIn.setY(90F, 0F, -1);
				rotateIn.setStartTime(rotateOut.getEndTime());
				rotateIn.setOnStart(updateImageTask);
				fadeOutSet.addTween(rotateIn);
			} else {
				FloatTween scaleOut = animator.obtainFloat(this.image,
						this.image.getScale(), 1F, 500,
						InterpolatorCache.strongOvershoot());
				fadeOutSet.addTween(scaleOut);
				scaleOut.setStartTime(startTime);
			}

			// When the set repeats, the fade-out field is cleared, so fadeInIfIdle and fadeToImage
			// can run again.
			fadeOutSet.setOnRepeat(clearFadeOutTask);
			renderer.addAnimation(fadeOutSet);
		}
	}
}
