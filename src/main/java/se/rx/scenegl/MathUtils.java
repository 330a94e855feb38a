/*
 * Limits value to [min, max]; e.g. clamp(0, 10, 15) returns 10.
 */
package se.rx.scenegl;

public class MathUtils {

    public static int clamp(int min, int max, int value) {
        return Math.min(max, Math.max(min, value));
    }
}
