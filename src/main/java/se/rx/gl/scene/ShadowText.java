/*
 * Draws one line of text during the background stage so that its measured glyph box sits on the
 * left and bottom edges of the node's bounds. When shadowEnabled is set, two copies in shadowColor
 * are drawn first, 3 px up-left and 3 px down-right. The main colour is then drawn over them.
 */
package se.rx.gl.scene;

import android.graphics.Canvas;
import android.graphics.Rect;

import se.rx.scenegl.Scene;

public class ShadowText extends SceneNode {

    public ShadowText(Scene scene) {
        super(scene);
    }

    private final Rect textBounds = new Rect();

    private int color = 0xffffffff;

    private int shadowColor = 0x79000000;

    private boolean shadowEnabled = false;

    private String text = "";

    @Override
    protected void drawBackground(Canvas canvas) {
        super.drawBackground(canvas);
        // Measuring first lets the offsets below subtract textBounds.left and textBounds.bottom,
        // so the glyph ink rather than the baseline origin lands on the bounds corner. For
        // example, a descent of 5 places the baseline 5 px above bounds.bottom.
        paint.getTextBounds(text, 0, text.length(), textBounds);

        if (shadowEnabled) {
            paint.setColor(shadowColor);
            canvas.drawText(text, bounds.left - textBounds.left - 3, bounds.bottom
                    - textBounds.bottom - 3, paint);
            canvas.drawText(text, bounds.left - textBounds.left + 3, bounds.bottom
                    - textBounds.bottom + 3, paint);
        }

        // The shared paint was recoloured for the shadow pass, so the main colour is set again
        // before the final draw.
        paint.setColor(color);
        canvas.drawText(text, bounds.left - textBounds.left, bounds.bottom
                - textBounds.bottom, paint);
    }
}
