/*
 * Animates a node's uniform scale from one float to another, writing start + progress × (end −
 * start) through setScale on each frame that Tween.update applies.
 */
package se.rx.gl.animation;

import android.view.animation.Interpolator;

import se.rx.gl.scene.SceneNode;

public class FloatTween extends Tween {
	private float startValue;
	private float endValue;
	
	FloatTween() {
	}
	
	public void setRange(SceneNode target, float start, float end, long duration, Interpolator interpolator) {
		super.setup(target, duration, interpolator);
		this.startValue = start;
		this.endValue = end;
	}
	
	@Override
	public void reset() {
		super.reset();
		startValue = 0;
		endValue = 0;
	}

	public void applyProgress(float progress) {
		target.setScale(startValue + progress * (endValue - startValue));
	}
}
