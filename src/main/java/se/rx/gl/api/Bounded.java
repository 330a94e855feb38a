/*
 * Contract for objects that report their bounds as a RectF.
 */
package se.rx.gl.api;

import android.graphics.RectF;

public interface Bounded {

    public RectF getBounds();

}
