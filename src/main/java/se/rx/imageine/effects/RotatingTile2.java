/*
 * A tile sprite that spins about a fixed pivot and picks a frame bitmap to match its state.
 * renderFrames() bakes a region of a source image into frames 0 to 4, using frame 5 as a shaded
 * base and frame 6 as the alpha mask. spinX, spinY and spinZ update the stored target angles and
 * the flipped flag at once, then return a tween without adding it to the scene. refreshTransform()
 * or setState() later snaps the transform to those targets. Non-flipped frames are 0 at rest, 1
 * when moved and 2 idle; flipped frames are 3 at rest and 4 idle.
 */
package se.rx.imageine.effects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import se.rx.scenegl.InterpolatorCache;
import se.rx.scenegl.Scene;
import se.rx.gl.animation.RotateTween;
import se.rx.gl.animation.TweenPool;
import se.rx.gl.scene.BitmapSprite;

public class RotatingTile2 extends BitmapSprite {

	private float tilePivotX;
	private float tilePivotY;
	
	private final TweenPool animator;
	private final int index;

	private Bitmap[] frames;
	private boolean atRest = true;
	private boolean flipped = false;
	private int frame = 0;

	/**
	 * Target angles in degrees that the transform is snapped to; they change before any returned
	 * tween has played.
	 */
	private float rotationX2 = 0.0f;
	private float rotationY2 = 0.0f;
	private float rotationZ2 = 0.0f;

	public RotatingTile2(Scene renderer, Bitmap[] frames, int index, float pivotX, float pivotY) {
		super(renderer, frames[5]);
		this.frames = frames;
		this.index = index;

		this.animator = TweenPool.getInstance();

		this.tilePivotX = pivotX;
		this.tilePivotY = pivotY;
	}

	public boolean isFlipped() {
		return flipped;
	}
	
	public float getRotationX2() { return rotationX2; }
	public float getRotationY2() { return rotationY2; }
	public float getRotationZ2() { return rotationZ2; }
	
	public int getFrame() { return frame; }
	public int getIndex() { return index; }
	
	public boolean isAtRest() {
		return atRest;
	}
	
	public void setState(int frame, boolean flipped, float rotationX2, float rotationY2, float rotationZ2) {
		this.frame = frame;
		this.flipped = flipped;
		setBitmap(this.frames[this.frame]);
		
		this.rotationX2 = rotationX2;
		this.rotationY2 = rotationY2;
		this.rotationZ2 = rotationZ2;
		setRotation3DWithPivot(this.rotationX2, this.rotationY2, this.rotationZ2, tilePivotX, tilePivotY);

		// At rest only when not flipped and all three angles are 0, or all three have magnitude
		// 180; for example, (180, -180, 180) counts but (180, 0, 0) does not.
		this.atRest = !flipped && ((Math.abs(this.rotationX2) == 0 && Math.abs(this.rotationY2) == 0 && Math.abs(this.rotationZ2) == 0)
				|| (Math.abs(this.rotationX2) == 180 && Math.abs(this.rotationY2) == 180 && Math.abs(this.rotationZ2) == 180));
	}
	
	/**
	 * Every frame except 5 and 6 is drawn into, so each of them must be mutable; all sizes are
	 * taken from the width of frames[0].
	 */
	public void renderFrames(Bitmap image, int x, int y) {
		Paint p = new Paint();
		p.setAlpha(0xA0);
		
		int width = frames[0].getWidth();
		
		Bitmap front = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
		Bitmap masked = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
		Bitmap imageWithAlpha = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(imageWithAlpha);
		
		Paint alphaPaint = new Paint();
		alphaPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		
		// Mask the image part and frames 3 and 4 with the alpha of frame 6
		c.drawBitmap(image, new Rect(x, y, x + width, y + width),
				new Rect(0, 0, width, width), null);
		c.drawBitmap(frames[6], 0, 0, alphaPaint);
		// DST_IN keeps the destination only where frame 6 is opaque, so frames 3 and 4 get the
		// same outline as the cropped image.
		c.setBitmap(frames[4]);
		c.drawBitmap(frames[6], 0, 0, alphaPaint);
		c.setBitmap(frames[3]);
		c.drawBitmap(frames[6], 0, 0, alphaPaint);
		
		// Compose each frame on top of the masked image
		c.setBitmap(masked);
		// masked is frame 5 at alpha 0xA0 under the cropped image, and every result frame starts
		// from it.
		c.drawBitmap(frames[5], 0, 0, p);
		c.drawBitmap(imageWithAlpha, 0, 0, null);
		c.setBitmap(front);
		c.drawBitmap(masked, 0, 0, null);
		c.drawBitmap(frames[0], 0, 0, null);
		c.setBitmap(frames[0]);
		c.drawBitmap(front, 0, 0, null);
		front.eraseColor(0);

		// Frames 4 and 3 are built before 1 and 2 because they use the frames[1] and frames[2]
		// overlays, and frames[3] at alpha 0x55, before those bitmaps are drawn over.
		c.setBitmap(front);
		p.setAlpha(0x55);
		c.drawBitmap(masked, 0, 0, null);
		c.drawBitmap(frames[3], 0, 0, p);
		c.drawBitmap(frames[2], 0, 0, null);
		c.setBitmap(frames[4]);
		c.drawBitmap(front, 0, 0, null);
		front.eraseColor(0);

		c.setBitmap(front);
		p.setAlpha(0x55);
		c.drawBitmap(masked, 0, 0, null);
		c.drawBitmap(frames[3], 0, 0, p);
		c.drawBitmap(frames[1], 0, 0, null);
		c.setBitmap(frames[3]);
		c.drawBitmap(front, 0, 0, null);
		front.eraseColor(0);

		c.setBitmap(front);
		c.drawBitmap(masked, 0, 0, null);
		c.drawBitmap(frames[1], 0, 0, null);
		c.setBitmap(frames[1]);
		c.drawBitmap(front, 0, 0, null);
		front.eraseColor(0);
		
		c.setBitmap(front);
		c.drawBitmap(masked, 0, 0, null);
		c.drawBitmap(frames[2], 0, 0, null);
		c.setBitmap(frames[2]);
		c.drawBitmap(front, 0, 0, null);
		
		setBitmap(frames[0]);
	}

	public void selectIdleFrame() {
		if (flipped)
			frame = 4;
		else
			frame = 2;			
		setBitmap(frames[frame]);
	}
	
	public void selectRestFrame() {
		if (flipped)
			frame = 3;
		else {
			if (atRest)
				frame = 0;
			else
				frame = 1;
		}
		setBitmap(frames[frame]);
	}
	
	/**
	 * Only updates frame, not the shown bitmap: flipping from frame 2 gives 4, unflipping from 4
	 * gives 2, and any other unflip gives 1. Call refreshFrame() to display the result.
	 */
	public void toggleFlipped() {
		flipped = !flipped;
		if (flipped) {
			switch(frame) {
			case 0: frame = 3; break;
			case 1: frame = 3; break;
			case 2: frame = 4; break;
			}
		} else {
			if (frame == 4)
				frame = 2;
			else
				frame = 1;
		}
	}
	
	public void refreshFrame() {
		setBitmap(frames[frame]);
	}
	
	public RotateTween spinX(float angle, boolean animate) {
		atRest = false;
		if (!flipped && frame != 2) {
			frame = 1;
			setBitmap(frames[frame]);
		}
		// Wraps once, then truncates toward zero: 0 minus 180 gives -180, -180 minus 180 gives
		// -360 and then 0, and 0 minus 90 gives 0.
		float result = (rotationX2 - angle);
		if (result >= 360.0f) {
			result -= 360.0f;
		} else if (result <= -360.0f) {
			result += 360.0f;
		}
		// Truncate to a multiple of 180 degrees
		rotationX2 = ((int) result / 180) * 180;
		toggleFlipped();
		if (animate) {
			// The tween is not added to the scene; the caller schedules it.
			RotateTween tween = animator.obtainRotate(this, tilePivotX, tilePivotY, 460, InterpolatorCache.accelerateDecelerate());
			tween.setX(getRotationX(), getRotationX() - angle, -1);
			return tween;
		} else {
			return null;
		}
	}
	
	public RotateTween spinY(float angle, boolean animate) {
		atRest = false;
		if (!flipped && frame != 2) {
			frame = 1;
			setBitmap(frames[frame]);
		}
		float result = (rotationY2 - angle);
		if (result >= 360.0f) {
			result -= 360.0f;
		} else if (result <= -360.0f) {
			result += 360.0f;
		}
		// Truncate to a multiple of 180 degrees
		rotationY2 = ((int) result / 180) * 180;
		toggleFlipped();
		if (animate) {
			RotateTween tween = animator.obtainRotate(this, tilePivotX, tilePivotY, 460, InterpolatorCache.accelerateDecelerate());
			// When rotationX2 is -180 or less, the Y tween's angle change and direction are both
			// reversed.
			if (rotationX2 <= -180) {
				tween.setY(getRotationY(), getRotationY() + angle, 1);
			} else {
				tween.setY(getRotationY(), getRotationY() - angle, -1);
			}
			return tween;
		} else {
			return null;
		}
	}
	
	public RotateTween spinZ(float angle, int direction, boolean animate) {
		// A flipped tile reverses both angle and direction; for example, angle 90 with direction 1
		// becomes -90 with -1.
		if (flipped) {
			angle *= -1;
			if (direction == -1)
				direction = 1;
			else
				direction = -1;
		}
		
		atRest = false;
		if (!flipped && frame != 2) {
			frame = 1;
			setBitmap(frames[frame]);
		}
		// Unlike X and Y, the Z target is wrapped but not truncated to 180-degree steps.
		float result = (rotationZ2 + angle);
		if (result >= 360.0f) {
			result -= 360.0f;
		} else if (result <= -360.0f) {
			result += 360.0f;
		}
		rotationZ2 = result;
		if (animate) {
			RotateTween tween = animator.obtainRotate(this, tilePivotX, tilePivotY, 232, InterpolatorCache.accelerateDecelerate());
			tween.setRotation(getRotationZ(), rotationZ2, direction);
			return tween;
		} else {
			return null;
		}
	}

	public void refreshTransform() {
		setRotation3DWithPivot(rotationX2, rotationY2, rotationZ2, tilePivotX, tilePivotY);

		this.atRest = !flipped && ((Math.abs(rotationX2) == 0 && Math.abs(rotationY2) == 0 && Math.abs(rotationZ2) == 0)
				|| (Math.abs(rotationX2) == 180 && Math.abs(rotationY2) == 180 && Math.abs(rotationZ2) == 180));
		// Frame 2 is kept as is; other non-flipped frames become 0 or 1 according to the new rest
		// state, and flipped frames are left alone.
		if (!flipped && frame != 2) {
			if (atRest)
				frame = 0;
			else
				frame = 1;
			setBitmap(frames[frame]);
		}
	}
	
}
