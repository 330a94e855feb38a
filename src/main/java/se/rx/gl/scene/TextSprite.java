/*
 * Renders a string once into an offscreen ARGB_8888 bitmap and shows that bitmap through the
 * inherited bitmap sprite drawing. The constructor reads the scene's typefaces: the first styles
 * the main text paint, and each further one becomes an outline paint whose colour is picked from
 * the text colour. renderText measures the text, either as one line or wrapped and centred by a
 * StaticLayout when a maximum width is given. It then draws the main text and the outline passes
 * on top, swaps in the new bitmap and recycles the previous one.
 */
package se.rx.gl.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import se.rx.scenegl.Scene;

public class TextSprite extends BitmapSprite {

    /**
     * Main paint; in the wrapped case it also serves every outline pass, because StaticLayout
     * draws only with this paint.
     */
    protected TextPaint textPaint;

    private String text;

    private final Rect textBounds = new Rect();

    private int color = 0xffffffff;
    private int shadowColor = 0x20000000;

    /**
     * When true, renderText adds a 4 px margin on every side of the bitmap.
     */
    private boolean padded = false;

    private int textSize = 20;

    /**
     * Holds one paint per typeface after the first; it stays null with fewer than two typefaces,
     * which turns the outline passes off.
     */
    protected TextPaint[] outlinePaints = null;

    public TextSprite(Scene scene, int size, String text) {
        this(scene, size, text, 0xffffffff, 0);
    }

    public TextSprite(Scene scene, int size, String text, int color) {
        this(scene, size, text, color, 0);
    }

    public TextSprite(Scene scene, int size, String text, int color, int maxWidth) {
        this(scene, size, text, color, maxWidth, false);
    }

    public TextSprite(Scene scene, int size, String text, int color, boolean padded) {
        this(scene, size, text, color, 0, padded);
    }

    public TextSprite(Scene scene, int size, String text, int color, int maxWidth, boolean padded) {
        super(scene, null);

        Typeface[] typefaces = scene.getTypefaces();

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setFilterBitmap(true);

        // Outline colour comes from comparing the 24-bit RGB value as one number against 0x797979.
        // White text (0xFFFFFF) gets 0x49000000, and any smaller value gets 0x69FFFFFF.
        if (typefaces.length > 1) {

            // Find outline color from text color
            int outlineColor = ((color & 0xFFFFFF) < 0x797979 ? 0x69FFFFFF : 0x49000000);
            // Opaque black text is special-cased: the text itself becomes 0xff808080 and its
            // outline 0xff000000, replacing the colour picked above.
            if (color == 0xff000000) {
                color = 0xff808080;
                outlineColor = 0xff000000;
            }

            // For each outline style create shadow paint
            outlinePaints = new TextPaint[typefaces.length - 1];
            for (int index = 1; index < typefaces.length; index++) {
                outlinePaints[index - 1] = new TextPaint();
                outlinePaints[index - 1].setColor(outlineColor);
                outlinePaints[index - 1].setAntiAlias(true);
                outlinePaints[index - 1].setFilterBitmap(true);
                outlinePaints[index - 1].setTypeface(typefaces[index]);
            }
        }

        // The first typeface, if any, styles the main text; with none the paint keeps its default
        // face.
        if (typefaces.length > 0)
            textPaint.setTypeface(typefaces[0]);

        // Stored after the black special case, so the adjusted colour is the one that gets
        // rendered.
        this.color = color;

        textSize = size;
        this.padded = padded;

        // Rendering here gives the sprite its bitmap and size as soon as it is constructed.
        renderText(text, maxWidth);
    }

    /**
     * Only stores the colour unless renderText is true. Re-rendering goes through setText, which
     * uses no maximum width, so wrapped text becomes a single line.
     */
    public void setTextColor(int color, boolean renderText) {
        this.color = color;

        if (renderText) {
            setText(text);
        }
    }

    /**
     * Set current text to display.
     *
     * @param text Text to display
     */
    public void setText(String text) {
        // maxWidth 0 selects the single-line branch of renderText.
        renderText(text, 0);
    }

    /**
     * Set current text to display and render string limiting size to
     * requested width.
     *
     * @param renderText Text to render
     * @param maxWidth   Maximum width of sprite graphical bounds
     */
    public void renderText(String renderText, int maxWidth) {
        // The previous bitmap is captured before anything changes, so it can be recycled only
        // after the sprite has switched away from it.
        text = renderText;

        Bitmap oldBitmap = bitmap;

        // This local shadows the field. It stays null for null text or a zero measured size, and
        // setBitmap(null) then collapses the bounds to zero size.
        Bitmap bitmap = null;

        StaticLayout newLayout = null;

        if (null != text) {
            textPaint.setTextSize(textSize);
            textPaint.setTextAlign(Paint.Align.LEFT);
            int height;
            int width;

            // ascent() is negative above the baseline, so its absolute value is the distance from
            // the bitmap top to the baseline and serves as the draw y.
            float ascent = Math.abs(textPaint.ascent());

            // Padding is applied on both sides, so it adds 8 px to each dimension.
            int renderOffset = (padded ? 4 : 0);

            // A positive maxWidth wraps lines and centres them within that width, and the layout's
            // width is maxWidth itself.
            if (maxWidth > 0) {
                newLayout = new StaticLayout(text, textPaint, maxWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

                width = newLayout.getWidth();
                height = newLayout.getHeight();
            } else {
                // Rounds half up: a measured width of 57.4 gives 57 px, and 57.5 gives 58 px.
                width = (int) (textPaint.measureText(text) + 0.5f);
                height = (int) (textPaint.descent() + ascent + 0.5f);
            }

            // An empty string measures zero width, so no bitmap is made and the sprite is left
            // without one.
            if (height > 0 && width > 0) {
                // For example, 100x24 text with padding yields a 108x32 bitmap.
                bitmap = Bitmap.createBitmap(width + (renderOffset * 2),
                        height + (renderOffset * 2), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // Applies the stored colour; setTextColor only records it.
                textPaint.setColor(color);

                if (null != newLayout)
                    newLayout.draw(canvas);
                else
                    canvas.drawText(text, renderOffset, ascent + renderOffset, textPaint);

                // Draw shadow
                if (outlinePaints != null) {
                    // StaticLayout draws with textPaint, so its face and colour are swapped per
                    // outline. The face is restored afterwards; the colour is reset at the next
                    // render.
                    if (null != newLayout) {

                        Typeface typeface = textPaint.getTypeface();

                        for (int index = 0; index < outlinePaints.length; index++) {

                            textPaint.setTypeface(outlinePaints[index].getTypeface());
                            textPaint.setColor(outlinePaints[index].getColor());

                            // Each pass redraws the same wrapped layout over the main text, using
                            // one outline face and colour.
                            newLayout.draw(canvas);
                        }

                        textPaint.setTypeface(typeface);

                    } else
                        for (int index = 0; index < outlinePaints.length; index++) {
                            // Sizes the outline paints here to match textPaint, since they are set
                            // up without a size.
                            outlinePaints[index].setTextSize(textSize);
                            // Left alignment keeps each outline's origin at renderOffset, matching
                            // where the main text was drawn.
                            outlinePaints[index].setTextAlign(Paint.Align.LEFT);

                            canvas.drawText(text, renderOffset, ascent + renderOffset,
                                    outlinePaints[index]);
                        }
                }
            }
        }

        // setBitmap keeps left and top and resizes the bounds to the bitmap's own dimensions, so
        // padding enlarges the sprite.
        setBitmap(bitmap);

        // Recycling only after setBitmap means the sprite never holds a recycled bitmap.
        if (null != oldBitmap)
            oldBitmap.recycle();
    }
}
