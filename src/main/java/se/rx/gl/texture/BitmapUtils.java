/*
 * Bitmap loading and drawing helpers, shared through one lazily created instance bound to the
 * Resources first passed to getInstance. loadBitmap reads an image from a content URI, can
 * subsample it toward a size limit, and applies its EXIF orientation when a file path resolves
 * through the media store. loadResource decodes a resource near a target size, then draws it to
 * exactly that size, optionally through a colour filter. The remaining helpers render or draw
 * nine-patch resources and rotate or scale bitmaps.
 */
package se.rx.gl.texture;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    private static BitmapUtils instance;

    private Resources resources;

    /**
     * Shared by loadResource and rotateAround; loadResource sets a colour filter on it only around
     * its one draw.
     */
    private final Paint paint;

    private BitmapUtils(Resources resources) {
        this.resources = resources;
        paint = new Paint(Paint.FILTER_BITMAP_FLAG
                | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    }

    /**
     * Later calls return the first instance and ignore their Resources argument.
     */
    public static BitmapUtils getInstance(Resources resources) {
        if (null == instance)
            instance = new BitmapUtils(resources);
        return instance;
    }

    /**
     * Returns null if the URI cannot be opened. size 0 decodes at full resolution; otherwise the
     * longer side is reduced through an integer sample factor.
     */
    public Bitmap loadBitmap(Context context, Uri uri, int size) {
        Bitmap bitmap = null;
        InputStream inputStream = null;
        // The path is resolved up front so the orientation pass can read EXIF data from the file.
        String filePath = getFilePath(context, uri);
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e1) {
            return null;
        }

        if (size == 0) {
            bitmap = BitmapFactory.decodeStream(inputStream);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass reads only the dimensions, without allocating pixels.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(inputStream, null, options);
            // The bounds pass consumes the stream, so it is closed and the URI is reopened for the
            // real decode.
            try { inputStream.close(); } catch (IOException e) {}

            options.inJustDecodeBounds = false;

            // The longer side sets the factor by integer division. A 4000x3000 image with size
            // 1000 gives 4 and decodes to 1000x750. With size 1500 the factor is 2, giving
            // 2000x1500, which exceeds size.
            if (options.outWidth > options.outHeight) {
                if (options.outWidth > size)
                    options.inSampleSize = options.outWidth / size;

            } else {
                if (options.outHeight > size)
                    options.inSampleSize = options.outHeight / size;
            }

            try {
                inputStream = context.getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            } catch (FileNotFoundException e) {
                return null;
            }
        }
        // Closes whichever stream was opened last.
        try { inputStream.close(); } catch (IOException e) {}

        // Correct orientation
        if (null != filePath && null != bitmap) {
            // Runs only with a resolved path and a decoded bitmap; in every other case the bitmap
            // is returned unrotated.
            try {
                ExifInterface exif = new ExifInterface(filePath);

                // A missing tag counts as normal, which falls to the default branch and returns
                // the bitmap unchanged.
                int orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);

                Matrix matrix = new Matrix();

                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.setRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.setRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        // -90 is the same as a 270-degree turn.
                        matrix.setRotate(-90);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        matrix.setScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        matrix.setScale(1, -1);
                        break;
                    // Transpose and transverse combine a quarter turn with a horizontal mirror
                    // applied after it.
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        matrix.setRotate(90);
                        matrix.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        matrix.setRotate(-90);
                        matrix.postScale(-1, 1);
                        break;
                    default:
                        return bitmap;
                }

                // Filtering smooths the resampled pixels, and the source is recycled once the
                // transformed copy exists.
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                bitmap.recycle();
                return rotatedBitmap;
            } catch (IOException | OutOfMemoryError e) {
                // On a read failure or lack of memory, the code falls through and returns the
                // unrotated bitmap.
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Returns the image's DATA column, or null when there is no cursor, no such column, no row, or
     * an empty value.
     */
    private static String getFilePath(Context context, Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};

        Cursor cursor = null;
        // On API 19 and later, document ids from the system media provider have the form
        // prefix:id. The part after the colon is queried in the external images table.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            String selection = "_id=?";
            String wholeID = DocumentsContract.getDocumentId(uri);
            // For example, document id image:42 gives 42; an id without a colon throws
            // ArrayIndexOutOfBoundsException.
            String id = wholeID.split(":")[1];

            String[] selectionArgs = {id};

            cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, selection, selectionArgs, null);
        } else {
            cursor = context.getContentResolver().query(uri,
                    projection, null, null, null);
        }

        String path = null;
        if (null != cursor) {
            int columnIndex = cursor.getColumnIndex(projection[0]);
            // When the result is empty, moveToFirst is false and path stays null.
            if (columnIndex != -1 && cursor.moveToFirst()) {
                path = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        return (TextUtils.isEmpty(path) ? null : path);
    }

    public Bitmap loadResource(int resId, int width, int height) {
        return loadResource(resId, width, height, null);
    }

    /**
     * Decodes bounds first, then subsamples along the side that limits the fit. For example, a
     * 2000x1000 source (ratio 2) with a 500x500 target (ratio 1) uses 2000/500 = 4 and decodes at
     * 500x250. The result is then drawn stretched to 500x500. A factor of 0 decodes at full size.
     */
    public Bitmap loadResource(int resId, int width, int height, ColorFilter colorFilter) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(resources, resId, options);
        options.inJustDecodeBounds = false;

        float sourceRatio = (float) options.outWidth / options.outHeight;
        float targetRatio = (float) width / height;
        if (sourceRatio > targetRatio) {
            options.inSampleSize = options.outWidth / width;
        } else {
            options.inSampleSize = options.outHeight / height;
        }

        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId, options);

        Bitmap resultBitmap;
        // When a filter is given or the decoded size misses the target, a new bitmap of exactly
        // width x height is drawn and the decoded one is recycled. Otherwise the decoded bitmap is
        // returned as is.
        if (null != colorFilter || bitmap.getWidth() != width ||
                bitmap.getHeight() != height) {

            resultBitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(resultBitmap);
            if (null != colorFilter)
                paint.setColorFilter(colorFilter);

            canvas.drawBitmap(bitmap, null, new Rect(0, 0, width,
                    height), paint);

            if (null != colorFilter)
                paint.setColorFilter(null);

            bitmap.recycle();
        } else
            resultBitmap = bitmap;
        return resultBitmap;
    }

    /**
     * The resource must be a nine-patch or the cast throws. Renders into a new bitmap of the given
     * size, and alpha 255 leaves the drawable's alpha untouched.
     */
    public Bitmap renderNinePatch(int resId, int width, int height, int alpha) {
        NinePatchDrawable template = (NinePatchDrawable) resources.getDrawable(resId);
        Bitmap rendered = null;
        if (null != template) {
            template.setBounds(0, 0, width, height);
            if (alpha != 255)
                template.setAlpha(alpha);

            rendered = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(rendered);
            template.draw(canvas);
        }
        return rendered;
    }

    public Bitmap renderNinePatch(int resId, int width, int height) {
        return renderNinePatch(resId, width, height, 255);
    }

    /**
     * Like renderNinePatch, but draws straight into the caller's canvas at its origin, under the
     * canvas's current transform.
     */
    public void drawNinePatch(int resId, Canvas canvas, int width, int height, int alpha) {
        NinePatchDrawable template = (NinePatchDrawable) resources.getDrawable(resId);
        if (null != template) {
            template.setBounds(0, 0, width, height);

            if (alpha != 255)
                template.setAlpha(alpha);

            template.draw(canvas);
        }
    }


    /**
     * Null slots stay null in the returned array, which has the same length as the input.
     */
    public Bitmap[] rotateAll(Bitmap[] bitmaps, int angle) {
        Bitmap[] rotated = new Bitmap[bitmaps.length];
        for (int index = 0; index < bitmaps.length; index++) {
            if (bitmaps[index] == null)
                continue;

            rotated[index] = rotate(bitmaps[index], angle);
        }
        return rotated;
    }

    /**
     * Only multiples of 90 are accepted, including 0 and negatives; 45 throws. For example, 90 on
     * a 40x30 bitmap yields 30x40.
     */
    public Bitmap rotate(Bitmap bitmap, int angle) {
        if (angle % 90 != 0)
            throw new IllegalArgumentException("Invalid rotation angle: " + angle);

        Matrix matrix = new Matrix();
        matrix.setRotate(angle);

        // Source region is the whole bitmap; the matrix yields the rotated size
        return Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(),
                matrix, false);
    }

    /**
     * The output keeps the source's size, so content rotated past the edges is clipped and
     * uncovered areas stay transparent. angle is in degrees around pixel (tx, ty).
     */
    public Bitmap rotateAround(Bitmap bitmap, float angle, int tx, int ty) {
        Bitmap rotated = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rotated);

        canvas.rotate(angle, tx, ty);
        canvas.drawBitmap(bitmap, 0, 0, paint);

        return rotated;
    }

    /**
     * Always returns a new mutable bitmap of width x height, even at the source's own size (where
     * Bitmap.createScaledBitmap would hand back the source), so the caller may recycle it or draw
     * into it while the source stays intact.
     */
    public static Bitmap scaleBitmap(Bitmap source, int width, int height, boolean filter) {
        Bitmap scaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaled);
        // A null source rect draws the whole source. Without filter, the null paint gives
        // unfiltered sampling.
        canvas.drawBitmap(source, null, new Rect(0, 0, width, height),
                filter ? new Paint(Paint.FILTER_BITMAP_FLAG) : null);
        return scaled;
    }
}
