/*
 * Keeps one shared pool per concrete tween type so that finished tweens are reused instead of
 * allocated. Each obtain method removes an arbitrary pooled instance, or creates one when the pool
 * is empty, and configures it through that type's setup method before returning it. recycle resets
 * a tween and puts it back in the pool for its type. All pool access goes through synchronized
 * methods on the single instance.
 */
package se.rx.gl.animation;

import android.view.animation.Interpolator;

import se.rx.gl.scene.SceneNode;

import java.util.HashSet;
import java.util.Iterator;

public class TweenPool {
	private static TweenPool instance;
	
	/**
	 * Tween and its subclasses here do not override equals, so each HashSet holds a given instance
	 * at most once.
	 */
	private HashSet<AlphaTween> alphaPool = new HashSet<AlphaTween>();
	private HashSet<TranslateTween> translatePool = new HashSet<TranslateTween>();
	private HashSet<TweenSet> setPool = new HashSet<TweenSet>();
	private HashSet<RotateTween> rotatePool = new HashSet<RotateTween>();
	private HashSet<FloatTween> floatPool = new HashSet<FloatTween>();
	
	private TweenPool() {
	}
	
	public static TweenPool getInstance() {
		if (instance == null) {
			instance = new TweenPool();
		}
		return instance;
	}	
	
	public synchronized AlphaTween obtainAlpha(SceneNode target, int start,
                                               int end, long duration,
                                               Interpolator interpolator) {
		AlphaTween anim;
		if (!alphaPool.isEmpty()) {
			Iterator<AlphaTween> iter = alphaPool.iterator();
			// Removing through the iterator takes the element out of the pool, so no other caller
			// can obtain it as well.
			anim = iter.next(); 
			iter.remove();
		} else {
			anim = new AlphaTween();
		}
		anim.setRange(target, start, end, duration, interpolator);
		return anim;
	}
	
	public synchronized FloatTween obtainFloat(SceneNode target, float start,
			                                   float end, long duration,
					                           Interpolator interpolator) {
		FloatTween anim;
		if (!floatPool.isEmpty()) {
			Iterator<FloatTween> iter = floatPool.iterator();
			anim = iter.next(); 
			iter.remove();
		} else {
			anim = new FloatTween();
		}
		anim.setRange(target, start, end, duration, interpolator);
		return anim;
	}

    /**
     * Shares translatePool with obtainTranslateBounds; reset clears fixedBounds, so an instance
     * last used with fixed bounds works again as an offset tween.
     */
    public synchronized TranslateTween obtainTranslate(SceneNode target, float deltaX, float deltaY, long duration,
            Interpolator interpolator) {
        TranslateTween anim;
        if (!translatePool.isEmpty()) {
            Iterator<TranslateTween> iter = translatePool.iterator();
            anim = iter.next();
            iter.remove();
        } else {
            anim = new TranslateTween();
        }
        anim.setOffset(target, deltaX, deltaY, duration, interpolator);
        return anim;
    }

    public synchronized TranslateTween obtainTranslateBounds(SceneNode target, float startX, float startY,
                                                     float endX, float endY, long duration,
                                                     Interpolator interpolator) {
        TranslateTween anim;
        if (!translatePool.isEmpty()) {
            Iterator<TranslateTween> iter = translatePool.iterator();
            anim = iter.next();
            iter.remove();
        } else {
            anim = new TranslateTween();
        }
        anim.setTranslation(target, startX, startY, endX, endY, duration, interpolator);
        return anim;
    }
	
	public synchronized TweenSet obtainSet() {
		TweenSet anim;
		if (!setPool.isEmpty()) {
			Iterator<TweenSet> iter = setPool.iterator();
			anim = iter.next(); 
			iter.remove();
		} else {
			anim = new TweenSet();
		}
		// prepare reinstalls the pool reference and sets startTime back to -1, which reset leaves
		// at 0.
		anim.prepare();
		return anim;
	}

	public synchronized RotateTween obtainRotate(SceneNode target, float centerX, float centerY, long duration, 
			Interpolator interpolator) {
		RotateTween anim;
		if (!rotatePool.isEmpty()) {
			Iterator<RotateTween> iter = rotatePool.iterator();
			anim = iter.next(); 
			iter.remove();
		} else {
			anim = new RotateTween();
		}
		anim.setPivot(target, centerX, centerY, duration, interpolator);
		return anim;
	} 	
	
	/**
	 * Returns true when the tween entered its pool, and false for a type without a pool or an
	 * instance already pooled, which is still reset. Recycling a TweenSet re-enters this method
	 * for each child from its reset, which the reentrant monitor allows.
	 */
	public synchronized boolean recycle(Tween anim) {
		if (anim instanceof TranslateTween) {
			anim.reset();
			return translatePool.add((TranslateTween) anim);
		} else if (anim instanceof AlphaTween) {
			anim.reset();
			return alphaPool.add((AlphaTween) anim);
		} else if (anim instanceof FloatTween) {
			anim.reset();
			return floatPool.add((FloatTween) anim);
		} else if (anim instanceof TweenSet) {
			anim.reset();
			return setPool.add((TweenSet) anim);
		} else if (anim instanceof RotateTween) {
			anim.reset();
			return rotatePool.add((RotateTween) anim);
		}
		return false;
	}
}
