/*
 * Moves a node's top-left position linearly, either between fixed coordinates given to
 * setTranslation or by an offset from wherever the node is when the tween initializes, as set by
 * setOffset.
 */
package se.rx.gl.animation;

import android.view.animation.Interpolator;

import se.rx.gl.scene.SceneNode;

public class TranslateTween extends Tween {
	private float startX;
	private float startY;
    private float endX;
    private float endY;
	private float deltaX;
	private float deltaY;
	private boolean fixedBounds;
	
	TranslateTween() {
	}
	
	public void setTranslation(SceneNode target, float startX, float startY, float endX, float endY, long duration,
			                   Interpolator interpolator) {
		super.setup(target, duration, interpolator);
		this.startX = startX;
		this.startY = startY;
        this.endX = endX;
        this.endY = endY;
		this.deltaX = endX - startX;
		this.deltaY = endY - startY;
        // initialize() will not overwrite these fixed bounds, on a replay either.
        fixedBounds = true;
	}

    /**
     * Leaves fixedBounds false, so initialize computes start and end from the node's left and top.
     * That read happens again only when initialize runs after rewind has cleared prepared and a
     * period end has cleared initialized: left 100 and deltaX 50 move the node from 100 to 150,
     * and such a replay then moves it from 150 to 200.
     */
    public void setOffset(SceneNode target, float deltaX, float deltaY, long duration,
                          Interpolator interpolator) {
        super.setup(target, duration, interpolator);
        this.deltaX = deltaX;
        this.deltaY = deltaY;
    }
	
	@Override
	public void reset() {
		super.reset();
		startX = 0;
		startY = 0;
        endX = 0;
        endY = 0;
		deltaX = 0;
		deltaY = 0;
		fixedBounds = false;
	}

    @Override
    protected void initialize() {
        // An offset tween reads the node position while initialized is false. Tween.update clears
        // the flag at every period end.
        if (!fixedBounds && !initialized) {
            startX = target.getLeft();
            startY = target.getTop();
            endX = startX + deltaX;
            endY = startY + deltaY;
            initialized = true;
        }
    }

    @Override
	protected void applyProgress(float progress) {
		target.setPosition(startX + progress * (endX - startX),
						   startY + progress * (endY - startY));
	}
}
