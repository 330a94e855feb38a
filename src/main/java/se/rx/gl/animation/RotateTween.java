/*
 * Animates a node's rotation about X, Y and Z around a fixed pivot. setPivot binds the target and
 * timing, and setX, setY and setRotation each enable one axis with its own start, end and
 * direction. Axes left disabled read the node's current angle on every frame, so this tween leaves
 * them where they are. On the final frame each enabled axis is set to its exact end value rather
 * than to the interpolated target.
 */
package se.rx.gl.animation;

import android.view.animation.Interpolator;

import se.rx.gl.scene.SceneNode;

/**
 * Rotates a node about X, Y and Z around its own pivot. rotationPivotX and rotationPivotY are
 * separate from Tween.pivotX and Tween.pivotY, which are used for alignment.
 */
public class RotateTween extends Tween {
	private boolean xEnabled, yEnabled;
	private float xStart, yStart;
    private float xTarget, yTarget;
    private float xEnd, yEnd;

    private boolean rotationEnabled;
    private float rotationStart, rotationEnd;
    private float rotationTarget;

    private float rotationPivotX;
    private float rotationPivotY;
    private boolean rotationOnly;

    public RotateTween() {
	}
	
	public void setPivot(SceneNode target, float pivotX, float pivotY, long duration,
			Interpolator interpolator) {
		super.setup(target, duration, interpolator);
		this.rotationPivotX = pivotX;
		this.rotationPivotY = pivotY;
	}
	
	/**
	 * Direction 1 forces an increasing sweep and -1 a decreasing one by shifting the target a full
	 * turn: start 350, end 10 and direction 1 give target 370, a 20 degree sweep. Direction 0
	 * holds the start angle until the final frame writes end. Any other direction goes straight to
	 * end.
	 */
	public void setX(float start, float end, int direction) {
		xEnabled = true;
        this.xStart = start;
        this.xEnd = end;
        if (direction == 0) {
            xTarget = start;
        } else if (direction == 1 && end <= start) {
            xTarget = end + 360;
        } else if (direction == -1 && end >= start) {
            xTarget = end - 360;
        } else {
            this.xTarget = end;
        }
	}
	
	/**
	 * Same direction rules as setX, applied to the Y axis.
	 */
	public void setY(float start, float end, int direction) {
		yEnabled = true;
        this.yStart = start;
        this.yEnd = end;
        if (direction == 0) {
            yTarget = start;
        } else if (direction == 1 && end <= start) {
            yTarget = end + 360;
        } else if (direction == -1 && end >= start) {
            yTarget = end - 360;
        } else {
            this.yTarget = end;
        }
	}

    /**
     * Same direction rules as setX, for the Z rotation; at progress 1 the node gets end itself, so
     * a target of 370 finishes at 10.
     */
    public void setRotation(float start, float end, int direction) {
        rotationEnabled = true;
        this.rotationStart = start;
        this.rotationEnd = end;
        if (direction == 0) {
            rotationTarget = start;
        } else if (direction == 1 && end <= start) {
            rotationTarget = end + 360;
        } else if (direction == -1 && end >= start) {
            rotationTarget = end - 360;
        } else {
            this.rotationTarget = end;
        }
    }

    /**
     * When true, only the Z rotation is applied, through setRotationAbsolutePivot, and any X and Y
     * settings are ignored.
     */
    public void setRotationOnly(boolean rotationOnly) {
        this.rotationOnly = rotationOnly;
    }

	@Override
	public void reset() {
		super.reset();
        xEnabled = false;
        yEnabled = false;
        rotationEnabled = false;
        rotationOnly = false;
        rotationPivotX = 0;
        rotationPivotY = 0;
	}
	
	public void applyProgress(float progress) {
        if (progress != 1) {
            float rotation = rotationEnabled ? rotationStart + (rotationTarget - rotationStart) * progress : target.getRotationZ();
            if (rotationOnly) {
                target.setRotationAbsolutePivot(rotation, rotationPivotX, rotationPivotY);
            } else {
                float angleX = xEnabled ? xStart + (xTarget - xStart) * progress : target.getRotationX();
                float angleY = yEnabled ? yStart + (yTarget - yStart) * progress : target.getRotationY();
                target.setRotation3DWithPivot(angleX, angleY, rotation, rotationPivotX, rotationPivotY);
            }
        } else {
            float rotation = rotationEnabled ? rotationEnd : target.getRotationZ();
            if (rotationOnly) {
                target.setRotationAbsolutePivot(rotation, rotationPivotX, rotationPivotY);
            } else {
                float angleX = xEnabled ? xEnd : target.getRotationX();
                float angleY = yEnabled ? yEnd : target.getRotationY();
                target.setRotation3DWithPivot(angleX, angleY, rotation, rotationPivotX, rotationPivotY);
            }
        }
	}
}
