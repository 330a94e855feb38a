/*
 * Bubble node that shows a circular piece cut from a random spot of a photo. The constructor picks
 * a random square inside the target, clips a circle from the photo's bitmap at that spot into
 * circleBitmap, stacks a hidden frame, two hidden flight images, the circle and a faded photo, and
 * places itself on that spot, remembering its centre as targetX and targetY. Once the node is
 * moved, distanceToTarget and isWithinRadius measure how far its centre lies from that home. draw
 * pastes the circle back into a canvas at cutRect and snaps the node home. startFlight loops two
 * staggered fades, and setPhoto and startFlight cancel earlier ones through clearAnimations.
 */
package se.rx.imageine.effects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;

import java.util.Random;

import se.rx.scenegl.InterpolatorCache;
import se.rx.scenegl.Scene;
import se.rx.gl.scene.BitmapSprite;
import se.rx.gl.scene.SceneNode;
import se.rx.gl.animation.AlphaTween;
import se.rx.gl.animation.FloatTween;
import se.rx.gl.animation.TweenPool;
import se.rx.gl.animation.TweenSet;

public class WanderingBubble extends SceneNode {
	private Bitmap circleBitmap;
	private Rect cutRect;
	private BitmapSprite frame;
	private BitmapSprite photo;
	private BitmapSprite leftImage, rightImage;
	private TweenSet firstFlyAnimation, secondFlyAnimation;
	private SceneNode target;
	private int targetX, targetY;
	private int hitRadius;
	/**
	 * Detaches the bubble from its parent; the null check covers a bubble that has already been
	 * removed.
	 */
	private Runnable removeTask = new Runnable() {
		@Override
		public void run() {
			SceneNode parent = getParent();
			if(parent != null) {
				parent.removeChild(WanderingBubble.this);
			}
		}
	};
	
	public WanderingBubble(Scene scene, Bitmap faded, Bitmap bubble,
			BitmapSprite photo, SceneNode target, int size, int hitRadius,
			Random random) {
		super(scene, size, size);

		// Random.nextInt needs a positive bound, so the target must be larger than size in both
		// dimensions. x then falls in [0, width - size), which keeps the square inside the target.
		int height = (int) (target.getHeight() - size);
		int width = (int) (target.getWidth() - size);
		
		int y = random.nextInt(height);
		int x = random.nextInt(width);

		// The cut rectangle is in the photo's coordinates: the target's offset from the photo plus
		// the random offset. For example, a target left of 100, a photo left of 40 and x 25 give
		// left 85.
		int top = (int) (target.getTop() - photo.getTop() + y);
		int left = (int) (target.getLeft() - photo.getLeft() + x);

		cutRect = new Rect(left, top, left + size, top + size);
		this.hitRadius = hitRadius;

		this.frame = new BitmapSprite(renderer, bubble);
		// The frame stays hidden until draw plays the highlight bounce.
		this.frame.setVisible(false);
		this.frame.alignTo(0.5f, 0.5f, this, 0.5f, 0.5f);
		this.addChild(frame);
		leftImage = new BitmapSprite(scene, null);
		leftImage.setVisible(false);
		this.addChild(leftImage);
		rightImage = new BitmapSprite(scene, null);
		rightImage.setVisible(false);
		this.addChild(rightImage);

		// Cut a circular piece of the photo at the bubble's position
		circleBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(circleBitmap);
		Path clipPath = new Path();
		// The centre and radius use integer division, so size 65 gives a centre of (32, 32) and a
		// radius of 32.
		clipPath.addCircle(size / 2, size / 2, size / 2, Path.Direction.CW);
		canvas.clipPath(clipPath);
		// cutRect is size by size, so the piece is copied 1:1. Pixels outside the circular clip
		// are never drawn and stay as the new bitmap's initial pixels.
		canvas.drawBitmap(photo.getBitmap(), cutRect, new Rect(0, 0, size,
				size), null);
		BitmapSprite circleSprite = new BitmapSprite(renderer, circleBitmap);
		addChild(circleSprite);

		// The field is reassigned to a new sprite showing the faded bitmap; the photo parameter
		// was needed only for the cut.
		this.photo = new BitmapSprite(renderer, faded);
		addChild(this.photo);
		setPosition(target.getLeft() + x, target.getTop() + y);
		// Read after setPosition, so this is the bubble's home centre.
		targetX = (int) bounds.centerX();
		targetY = (int) bounds.centerY();
	}

	/**
	 * Writes the circle back into the caller's canvas at cutRect, in the photo's coordinates,
	 * hides the photo layer and moves the node's centre home. With highlight, the frame appears
	 * and goes from 0.5 to 1 over 500 ms with yoyo, while its alpha falls from 255 to 80, and it
	 * is hidden at the end; removeTask, run on repeat, then detaches the bubble.
	 */
	public void draw(Canvas canvas, boolean highlight) {
		canvas.drawBitmap(circleBitmap, null, cutRect, null);
		photo.setVisible(false);
		setPivotPosition(targetX, targetY, 0.5f, 0.5f);

		TweenPool animator = TweenPool.getInstance();
		if (highlight) {
			FloatTween bounceIn = animator.obtainFloat(frame, 0.5f, 1f, 500, InterpolatorCache.decelerate());
			bounceIn.setYoyo(0.3f, true);
			bounceIn.setStartVisible(true);
			bounceIn.setEndVisible(false);
			bounceIn.setOnRepeat(removeTask);
			renderer.addAnimation(bounceIn);
			AlphaTween fadeOut = animator.obtainAlpha(frame, 255, 80, 500, InterpolatorCache.linear());
			renderer.addAnimation(fadeOut);
		}
	}

	/**
	 * The bubble is centred on the target and hidden, and the tween then takes it from 0 to 1 over
	 * 300 ms with overshoot. setStartVisible shows the bubble when the tween begins.
	 */
	public void attachTo(SceneNode target) {
		super.alignTo(0.5f, 0.5f, target, 0.5f, 0.5f, true);

		this.target = target;
		this.setVisible(false);

		TweenPool animator = TweenPool.getInstance();
		FloatTween fadeIn = animator.obtainFloat(this, 0f, 1f, 300, InterpolatorCache.overshoot());
		fadeIn.setStartVisible(true);
		renderer.addAnimation(fadeIn);
	}

	public SceneNode getTarget() {
		return target;
	}
	
	private void clearAnimations() {
		if(firstFlyAnimation != null) {
			renderer.removeAnimation(firstFlyAnimation);
			firstFlyAnimation = null;
		}
		if(secondFlyAnimation != null) {
			renderer.removeAnimation(secondFlyAnimation);
			secondFlyAnimation = null;
		}
	}

	/**
	 * Cancels any flight first. An alpha of 17 out of 255, about 7%, is used for a faded photo,
	 * and 255 otherwise.
	 */
	public void setPhoto(Bitmap bitmap, boolean faded) {
		clearAnimations();
		photo.setBitmap(bitmap);
		if(faded) {
			photo.setAlpha(17);
		} else {
			photo.setAlpha(255);
		}
		leftImage.setVisible(false);
		rightImage.setVisible(false);
	}

	public boolean isWithinRadius() {
		float distance = distanceToTarget();

		return distance <= hitRadius;
	}

	/**
	 * When one axis difference is 0, the other is returned directly; otherwise hypot is used, so
	 * dx 3 and dy 4 give 5.
	 */
	public float distanceToTarget() {
		float dx = Math.abs(bounds.centerX() - targetX);
		float dy    = Math.abs(bounds.centerY() - targetY);

		if(dx == 0f) {
			return dy;
		} else if(dy == 0f) {
			return dx;
		} else {
			return (float) Math.hypot(dx, dy);
		}
	}

	/**
	 * The angle from the bubble's centre to its home, plus 90 degrees, shifts the anchor by 1/12
	 * of the width and height and sets the flight images' rotation. For example, with the home
	 * straight to the right, atan2 is 0 and the angle is π/2, so anchorX grows by width/12,
	 * anchorY is unchanged, and the rotation is 90.
	 */
	public void startFlight(Bitmap normal, Bitmap faded) {
		clearAnimations();

		photo.setAlpha(255);
		float anchorX = getScaledBounds().centerX();
		float anchorY = getScaledBounds().centerY();
		double angleRad = Math.atan2(targetY - anchorY, targetX - anchorX) + Math.PI / 2;
		
		anchorX += (getWidth() / 12f) * Math.sin(angleRad);
		anchorY -= (getHeight() / 12f) * Math.cos(angleRad);
		float rotation = (float) Math.toDegrees(angleRad);
		
		leftImage.setBitmap(faded);
		rightImage.setBitmap(faded);

		leftImage.setPivotPosition(anchorX, anchorY, 0.5f, 0.5f);
		rightImage.setPivotPosition(anchorX, anchorY, 0.5f, 0.5f);
		leftImage.setRotation(rotation);
		rightImage.setRotation(rotation);

		leftImage.setVisible(false);
		rightImage.setVisible(false);

		// The second image starts 200 ms after the first, so the two fades are staggered.
		firstFlyAnimation = buildFlyAnimation(leftImage, renderer.getTimeSource().getTime());
		secondFlyAnimation = buildFlyAnimation(rightImage, renderer.getTimeSource().getTime() + 200);
		renderer.addAnimation(firstFlyAnimation);
		renderer.addAnimation(secondFlyAnimation);
		
		photo.setBitmap(normal);
	}
	
	/**
	 * Builds an endless set for one image. It fades in over 400 ms from startTime, holds for 1200
	 * ms, then fades out over 400 ms and is hidden. For example, a start of 0 gives a fade-in from
	 * 0 to 400 and a fade-out from 1600 to 2000.
	 */
	private TweenSet buildFlyAnimation(SceneNode image, long startTime) {
		TweenSet set;
		AlphaTween fade, fadeOut;
		TweenPool animator = TweenPool.getInstance();
		
		set = animator.obtainSet();
		set.setRepeatCount(-1);
		
		fade = animator.obtainAlpha(image, 0, 255, 400, InterpolatorCache.linear());
		fade.setStartTime(startTime);
		fade.setStartVisible(true);
		set.addTween(fade);
		
		fadeOut = animator.obtainAlpha(image, 255, 0, 400, InterpolatorCache.linear());
		fadeOut.setStartTime(fade.getEndTime() + 1200);
		fadeOut.setEndVisible(false);
		set.addTween(fadeOut);
		
		return set;
	}
}
