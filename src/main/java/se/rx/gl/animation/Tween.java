/*
 * Base timing engine for scene-node animations: a caller sets it up with a target, duration and
 * interpolator, then calls update with the current time on each frame. update schedules the tween
 * on its first call if it is unscheduled, runs initialize and the start callbacks once, and
 * handles period ends and repeats. Otherwise it turns elapsed time into an interpolated progress
 * that subclasses apply in applyProgress. A TweenSet parent hears of every time change through
 * extendRange, and TweenPool reuses instances after calling reset.
 */
package se.rx.gl.animation;

import android.view.animation.Interpolator;

import se.rx.gl.scene.SceneNode;

/**
 * Base class for GL animations
 *
 */
public class Tween {
	protected SceneNode target;
	protected Interpolator interpolator;
	protected boolean yoyo;
	protected long midTime;
	
	/**
	 * Holds -1 while unscheduled; update then schedules the tween at the time of its first call.
	 */
	protected long startTime;
	protected long endTime;
	protected long duration;
	
	protected boolean finished = false;
	protected boolean endVisible = true;
	protected boolean startVisible = false;
	protected boolean initialized = false;
	protected boolean prepared = false;
    protected boolean attached = false;
    protected boolean cancelled = false;
    protected boolean stopRequested = false;

    protected TweenSet parent;
	protected float progress;
				
	/**
	 * 0 means play once, -1 repeats without end, and a positive count adds that many more periods.
	 */
	protected int repeatCount;
	protected float turnFraction;

    protected SceneNode alignBase;
	protected float pivotX;
	protected float pivotY;
	protected float basePivotX;
	protected float basePivotY;
	
	protected Runnable onStart;
    protected Runnable onRepeat;
	
	public Tween() {
	}
	
	public Tween(SceneNode target, long duration, Interpolator interpolator) {
		setup(target, duration, interpolator);
	}
	
	public void setup(SceneNode target, long duration, Interpolator interpolator) {
		this.target = target;
		this.startTime = -1;
		setDuration(duration);
		this.interpolator = interpolator;
	}
	
	public void reset() {
		parent = null;
		this.target = null;
		this.interpolator = null;
		this.yoyo = false;
		this.midTime = 0;
		// reset leaves startTime at 0 rather than -1, so setup must run again before a reused
		// tween schedules itself on its first update.
		this.startTime = 0;
		this.endTime = 0;
		this.duration = 0;
		this.finished = false;
		this.endVisible = true;
		this.startVisible = false;
		this.progress = 0;
		this.repeatCount = 0;
		this.turnFraction = 0;
		this.initialized = false;
		this.prepared = false;
		this.attached = false;
        this.cancelled = false;
        this.stopRequested = false;

		this.alignBase = null;
		this.pivotX = 0;
		this.pivotY = 0;
		this.basePivotX = 0;
		this.basePivotY = 0;
		
		this.onStart = null;
        this.onRepeat = null;
	}
    	
	/**
	 * Make the tween active again
	 */
	public void rewind() {
		// Clears prepared so the next update after the start runs initialize and notifyStart
		// again; timing is kept.
		prepared = false;
		finished = false;
	}
	
	public void setStartTime(long start) {
		this.startTime = start;
		this.endTime = duration + start;
        if (yoyo) computeMidTime();
		if (parent != null) {
			parent.extendRange(startTime, endTime);
		}
	}
	
	public void setDuration(long duration) {
		this.duration = duration;
		this.endTime = startTime + duration;
        if (yoyo) computeMidTime();
	    if (parent != null) {	
			parent.extendRange(startTime, endTime);
		}
	}
	
	/**
	 * Set the turn fraction, the fraction of the duration
	 * at which a yoyo animation turns back.
	 * 
	 * @param fraction turn fraction, between 0 and 1
	 * @param yoyo should the animation bounce back?
	 */
	public void setYoyo(float fraction, boolean yoyo) {
		this.turnFraction = fraction;
		this.yoyo = yoyo;
        if (yoyo) computeMidTime();
	}

    public void computeMidTime() {
        // This is relative to the start while startTime is -1, and absolute once scheduled. For
        // example, duration 1000, fraction 0.5 and start 2000 give 2500.
        midTime = (long) (duration * turnFraction);
        if (startTime != -1) {
            midTime += startTime;
        }
    }

    public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}
	
	public int getRepeatCount() {
        return repeatCount;
	}
	
	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

    public void fireRepeat() {
        if (onRepeat != null) onRepeat.run();
    }

    public boolean update(long currentMillis) {
		if (cancelled) {
			return false;
		}
		if (finished) {
			return true;
		}
		if (startTime == -1) {
			setStartTime(currentMillis);
		}
		
		// Check if animation has to update
		if (!hasStarted(currentMillis)) {
			return false;
		}

		if (!prepared) {
			initialize();
			prepared = true;
			notifyStart();
		}

		// Repeat animation if necessary
		while (hasEnded(currentMillis)) {
			initialized = false; 
			if (yoyo) {
				// A yoyo period ends back at its start state, a plain one at its end state.
				applyProgress(0f);
			} else {
				applyProgress(1f);
			}
			// Finish or repeat
			if (repeatCount == 0) {
				if (target != null) {
					target.setVisible(endVisible);
				}
				finished = true;
				return true;
			} else if (repeatCount != -1) {
                if (repeatCount-- <= 0) {
                    continue;
                }
			}
            if (stopRequested) {
                applyProgress(0f);
                cancelled = true;
                return false;
            }
			// The next period begins where this one ended, not at currentMillis, so repeats do not
			// drift with frame timing.
			setStartTime(endTime);
			computeProgress(currentMillis); 
			if (onRepeat != null) {
				onRepeat.run();
			}
			notifyStart();
		}
		
		// Update transformation
		computeProgress(currentMillis);
		applyProgress(progress);
		return false;
	}

	protected void notifyStart() {
        if (onStart != null) {
            onStart.run();
        }
        if (alignBase != null) {
            // When alignBase is set, target must be non-null.
            target.alignTo(pivotX, pivotY, alignBase, basePivotX, basePivotY);
        }
        if (startVisible) {
            target.setVisible(true);
        }
	}
	
	protected void initialize() {
		initialized = true;
	}
	
	protected void applyProgress(float progress) {
	}

    protected void computeProgress(long currentMillis) {
        // The raw fraction is recomputed only once currentMillis is past startTime.
        if (currentMillis > startTime) {
            // Yoyo rises from 0 to 1 until midTime and falls back to 0 by endTime: start 0,
            // duration 1000 and turn 0.5 give 0.5 at both 250 and 750.
            if (yoyo) {
                if (currentMillis < midTime) {
                    progress = (float) (currentMillis - startTime) / (midTime - startTime);
                } else {
                    progress = 1.0f - (float) (currentMillis - midTime) / (endTime - midTime);
                }
            } else {
                progress = (float) (currentMillis - startTime) / duration;
            }
        }
        // interpolator must be non-null here, and its curve may map the fraction outside 0..1.
        progress = interpolator.getInterpolation(progress);
    }

    public boolean hasStarted(long currentMillis) {
        return startTime != -1 && currentMillis >= startTime;
    }
	
	public boolean hasEnded(long currentMillis) {
        // The strict comparison keeps a frame at exactly endTime inside the current period.
        return currentMillis > endTime;
	}
	
	public void setEndVisible(boolean visible) {
		this.endVisible = visible;
	}
	
	public void setStartVisible(boolean visible) {
		this.startVisible = visible;
	}

    public void markAttached() {
        attached = true;
    }

    public boolean isAttached() {
        return attached;
    }

    public void setOnStart(Runnable onStart) {
        this.onStart = onStart;
    }

    public void setOnRepeat(Runnable onRepeat) {
        this.onRepeat = onRepeat;
    }

    public void setParent(TweenSet parent) {
        this.parent = parent;
    }
}
