/*
 * Groups child tweens on one clock: the set's span covers all children, its update drives each
 * child and recycles those that finish, and shifting its start time shifts every child by the same
 * amount. It has no target or interpolator of its own.
 */
package se.rx.gl.animation;

import se.rx.scenegl.SafeList;

import java.util.Iterator;

public class TweenSet extends Tween {
	private TweenPool pool;
    private SafeList<Tween> children = new SafeList<Tween>();
	
	TweenSet() {
	}
	
	public void prepare() {
		super.setup(null, 0, null);
		this.pool = TweenPool.getInstance();
	}
	
	/**
	 * Widens the span to cover from..to: a set at 0..100 given a child at 50..300 becomes 0..300
	 * with duration 300.
	 */
	public void extendRange(long from, long to) { 
		if (endTime < to) {
			endTime = to;
		}
		if (startTime == -1 || startTime > from) {
			startTime = from;
		}
		this.duration = endTime - startTime;
	}
	
	/**
	 * Overridden because prepare leaves interpolator null, which the base version would
	 * dereference.
	 */
	@Override
	protected void computeProgress(long currentMillis) {
		// Nothing to compute here
	}

	@Override
	public void reset() {
		super.reset();
		for (int i = children.size() - 1; i >= 0; i--) {
			pool.recycle(children.get(i));
		}
		children.clear();
	}

	@Override
	public boolean update(long currentMillis) {
		super.update(currentMillis);
		if (!cancelled) {
			Iterator<Tween> iter = children.iterator();
			while (iter.hasNext()) {
				Tween anim = iter.next();
				// A finished child is removed and recycled only when the set itself does not
				// repeat; otherwise it stays so that setStartTime can rewind it for the next
				// period.
				if (anim.update(currentMillis)) {
					if (repeatCount == 0) {
						iter.remove();
                        anim.fireRepeat();
						pool.recycle(anim);
					}
				}
			}
		}
		return children.isEmpty();
	}
	
	@Override
	public void setStartTime(long start) {
		// Children keep their offsets from the set: for a set still at -1, a start of 1000 gives a
		// delay of 1001, moving unscheduled children from -1 to 1000.
		long delay = start - this.startTime;
		this.startTime = start;
		this.endTime = duration + start;
		for (int i = 0; i < children.size(); i++) {
			Tween child = children.get(i);
			child.setStartTime(child.getStartTime() + delay);
			child.rewind();
			if (endTime < child.getEndTime()) {
				endTime = child.getEndTime();
				duration = endTime - startTime;
			}
		}
	}
	
	public void addTween(Tween anim) {
        if (anim.isAttached()) {
            throw new IllegalArgumentException("Animation already added!");
        }
        anim.markAttached();
        anim.setParent(this);
        children.add(anim);
		if (anim.getStartTime() == -1 && startTime != -1) {
			anim.setStartTime(startTime);
		}
		extendRange(anim.getStartTime(), anim.getEndTime());
	}

	@Override
	public void setRepeatCount(int repeatCount) {
		super.setRepeatCount(repeatCount);
		// Use individual repeat counts
	}

	@Override
	public void setYoyo(float fraction, boolean yoyo) {
		throw new UnsupportedOperationException();
	}
}
