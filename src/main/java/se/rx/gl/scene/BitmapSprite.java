package se.rx.gl.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import se.rx.scenegl.Scene;

/**
 * Draws a bitmap on canvas inside bounds during background rendering stage.
 */
public class BitmapSprite extends SceneNode {

    /**
     * Bitmap to display
     */
    protected Bitmap bitmap;

    // Bitmap source and destination drawing rectangles
    private Rect srcRect;
    private RectF destRect;

    public BitmapSprite(Scene scene) {
        this(scene, null, 0, 0, 0, 0);
    }

    public BitmapSprite(Scene scene, Bitmap bitmap) {
        this(scene, bitmap, 0, 0);
    }

    public BitmapSprite(Scene scene, Bitmap bitmap, float x, float y) {
        this(scene, bitmap, x, y, (bitmap != null ? bitmap.getWidth() : 0),
                (bitmap != null ? bitmap.getHeight() : 0));
    }

    /**
     * Construct new image view with fixed size and position
     */
    public BitmapSprite(Scene scene, Bitmap bitmap, float x, float y, int width, int height) {
        // Without explicit size, width and height come from the bitmap; a null bitmap gives 0x0.
        super(scene, x, y, width, height);
        this.bitmap = bitmap;
    }

    /**
     * Change currently displayed bitmap.
     *
     * @param newBitmap New bitmap to display
     */
    public void setBitmap(Bitmap newBitmap) {
        // Reassigning the same bitmap is a no-op. Otherwise the bounds keep their top-left corner
        // and take the bitmap's size, or collapse to zero for null.
        if (newBitmap == bitmap)
            return;

        bitmap = newBitmap;
        bounds.right = bounds.left;
        bounds.bottom = bounds.top;

        if (null != bitmap) {
            bounds.right += bitmap.getWidth();
            bounds.bottom += bitmap.getHeight();
        }
    }

    /**
     * Get current bitmap in use.
     *
     * @return Current used bitmap
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    protected void drawBackground(Canvas canvas) {
        super.drawBackground(canvas);
        if (null != bitmap) {
            if (bitmap.isRecycled()) {
                System.out
                        .println("rxd XImageView drawSelf - ERROR drawing recycled bitmap: "
                                + bitmap + " mScene: " + renderer);
            }
            // A null srcRect draws the whole bitmap; without destRect, it fills the scaled bounds.
            canvas.drawBitmap(bitmap, srcRect,
                    (null != destRect ? destRect : getScaledBounds()), paint);
        }
    }

}
