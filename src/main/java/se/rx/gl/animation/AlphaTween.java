/*
 * Fades a scene node's alpha between two integer levels; setRange configures it, and Tween.update
 * calls applyProgress with the interpolated fraction on each frame.
 */
package se.rx.gl.animation;

import android.view.animation.Interpolator;

import se.rx.scenegl.MathUtils;
import se.rx.gl.scene.SceneNode;

public class AlphaTween extends Tween {
	private int startAlpha;
	private int endAlpha;
	private int alphaRange;
	private boolean active;
	
	/**
	 * Alpha animation constructor, do not create new
	 * ones but use obtainAlpha() on TweenPool
	 */
	AlphaTween() {
		active = true;
	}
	
	public void setRange(SceneNode target, int start,
						 int end, long duration,
						 Interpolator interpolator) {
		super.setup(target, duration, interpolator);
		this.startAlpha = start;
		this.endAlpha = end;
		alphaRange = Math.abs(startAlpha - endAlpha);
	}
	
	@Override
	public void reset() {
		super.reset();
		startAlpha = 0;
		endAlpha = 0;
		active = true;
	}
	@Override
	public void applyProgress(float progress) {
		// Alpha is linear in progress and is then passed through MathUtils.clamp with bounds 0 and
		// 255, since an overshooting interpolator can give progress outside 0..1: start 0, end 200
		// and progress 1.5 give 300, clamped to 255.
		int alpha = (int) (startAlpha + progress
                * (endAlpha - startAlpha));
		alpha = MathUtils.clamp(0, 255, alpha);
        target.setAlpha(alpha, true);
	}
}
