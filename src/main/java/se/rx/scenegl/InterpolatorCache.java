/*
 * Lazily creates, and then reuses, one instance each of five Android interpolator types, with two
 * overshoot variants, in static fields. Every caller of the same method gets the same object, so
 * these shared instances should not be reconfigured.
 */
package se.rx.scenegl;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

public class InterpolatorCache {

    private static AccelerateInterpolator accelerateInterpolator;
    private static DecelerateInterpolator decelerateInterpolator;
    private static LinearInterpolator linearInterpolator;
    private static AccelerateDecelerateInterpolator accelerateDecelerateInterpolator;
    private static OvershootInterpolator overshootInterpolator;
    private static OvershootInterpolator strongOvershootInterpolator;

    /**
     * The first call creates the instance and later calls return it; the other five getters follow
     * the same pattern.
     */
    public static AccelerateInterpolator accelerate() {
        if (accelerateInterpolator == null) {
            accelerateInterpolator = new AccelerateInterpolator();
        }
        return accelerateInterpolator;
    }

    public static AccelerateDecelerateInterpolator accelerateDecelerate() {
        if (accelerateDecelerateInterpolator == null) {
            accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
        }
        return accelerateDecelerateInterpolator;
    }

    public static DecelerateInterpolator decelerate() {
        if (decelerateInterpolator == null) {
            decelerateInterpolator = new DecelerateInterpolator();
        }
        return decelerateInterpolator;
    }

    public static LinearInterpolator linear() {
        if (linearInterpolator == null) {
            linearInterpolator = new LinearInterpolator();
        }
        return linearInterpolator;
    }

    public static OvershootInterpolator overshoot() {
        if (overshootInterpolator == null) {
            overshootInterpolator = new OvershootInterpolator();
        }
        return overshootInterpolator;
    }

    public static OvershootInterpolator strongOvershoot() {
        if (strongOvershootInterpolator == null) {
            // Tension 10 instead of the platform default of 2, so the curve swings much further
            // past the end value before it settles.
            strongOvershootInterpolator = new OvershootInterpolator(10f);
        }
        return strongOvershootInterpolator;
    }
}
