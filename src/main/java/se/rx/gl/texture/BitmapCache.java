/*
 * Holds bitmaps under integer asset ids, each entry carrying a keep flag. Every put variant first
 * recycles and removes any bitmap already stored under the id, then stores the new one. putScaled
 * and putDrawable may first redraw the source at a target size through an optional colour filter.
 * recycleUnused recycles and drops each entry whose keep flag is false, and get throws for an
 * unknown id.
 */
package se.rx.gl.texture;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BitmapCache {

	/**
	 * Insertion-ordered; because an entry is removed before it is replaced, a re-put id moves to
	 * the end of the iteration order.
	 */
	private LinkedHashMap<Integer, CacheEntry> entries = new LinkedHashMap<Integer, CacheEntry>(32);

	/**
	 * Its colour filter is set only around a single draw and cleared straight after, so later
	 * draws are unfiltered.
	 */
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG
			| Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

	private final BitmapUtils bitmapUtils;

    private class CacheEntry {
		private Bitmap bitmap;
		/**
		 * Entries with keep set survive recycleUnused; only remove or a new put to the same id
		 * recycles them.
		 */
		private boolean keep;

		public CacheEntry(Bitmap bitmap, boolean keep) {
			this.bitmap = bitmap;
			this.keep = keep;
		}

		public boolean isKeep() {
			return keep;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		/**
		 * Clears the reference after recycling, so a second call does nothing.
		 */
		public void recycle() {
			if (null != bitmap) {
				bitmap.recycle();
				bitmap = null;
			}
		}
	}

	public BitmapCache(Resources resources) {
		bitmapUtils = BitmapUtils.getInstance(resources);
	}

	public void recycleUnused() {
		Iterator<Map.Entry<Integer, CacheEntry>> iterator = entries.entrySet()
				.iterator();
		// Removing through the iterator lets entries be dropped while iterating without a
		// ConcurrentModificationException.
		while (iterator.hasNext()) {
			CacheEntry entry = iterator.next().getValue();
			if (!entry.isKeep()) {
				entry.recycle();
				iterator.remove();
			}
		}
	}

	/**
	 * Unknown ids are ignored.
	 */
	public void remove(int id) {
		CacheEntry entry = entries.get(id);
		if (entry != null) {
			entry.recycle();
			entries.remove(id);
		}
	}

	public boolean putScaled(int assetId, Bitmap bitmap, Rect rect,
							 int targetWidth, int targetHeight) {
		// Stores the entry as not kept and without a colour filter.
		return putScaled(assetId, bitmap, rect, targetWidth, targetHeight, false, null);
	}

	public boolean putScaled(int assetId, Bitmap bitmap, Rect rect,
							 int targetWidth, int targetHeight, boolean keep, ColorFilter colorFilter) {
		boolean created = false;

		CacheEntry entry = entries.get(assetId);
		if (entry != null) {
			entry.recycle();
			entries.remove(assetId);
		}

		// A copy is drawn when a filter is given or the size differs; otherwise the caller's
		// bitmap itself is stored and will be recycled by the cache. For example, a 64x64 source
		// with target 64x64 and no filter is stored as is, while a 32x32 target produces a new
		// 32x32 copy.
		if (colorFilter != null || bitmap.getWidth() != targetWidth
				|| bitmap.getHeight() != targetHeight) {

			Bitmap scaled = Bitmap.createBitmap(targetWidth, targetHeight,
					Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(scaled);
			if (null != colorFilter)
				paint.setColorFilter(colorFilter);

			// rect selects the source region; null stretches the whole source into the target.
			canvas.drawBitmap(bitmap, rect, new Rect(0, 0, targetWidth,
					targetHeight), paint);
            if (null != colorFilter)
                paint.setColorFilter(null);

			entries.put(assetId, new CacheEntry(scaled, keep));
			created = true;

		} else {
			entries.put(assetId, new CacheEntry(bitmap, keep));
		}

		// True means a new bitmap was made, so the source still belongs to the caller.
		return created;
	}

	public void putDrawable(int assetId, int drawableId, int targetWidth,
							int targetHeight) {
        putDrawable(assetId, drawableId, targetWidth, targetHeight, false, null);
    }

    /**
     * keep is stored as the entry's keep flag, so true here protects the bitmap from
     * recycleUnused.
     */
    public void putDrawable(int assetId, int drawableId, int targetWidth,
                            int targetHeight, boolean keep, ColorFilter colorFilter) {
        CacheEntry entry = entries.get(assetId);
        if (entry != null) {
            entry.recycle();
            entries.remove(assetId);
        }

        // BitmapUtils returns a bitmap already sized to the target and filtered.
        Bitmap bitmap = bitmapUtils.loadResource(drawableId, targetWidth, targetHeight, colorFilter);
        entries.put(assetId, new CacheEntry(bitmap, keep));
    }

	public void put(int assetId, Bitmap bitmap) {
		put(assetId, bitmap, false);
	}

	public void put(int assetId, Bitmap bitmap, boolean keep) {
		CacheEntry entry = entries.get(assetId);
		if (entry != null) {
			entry.recycle();
			entries.remove(assetId);
		}
		entries.put(assetId, new CacheEntry(bitmap, keep));
	}

	/**
	 * Throws IllegalArgumentException for an id that was never stored or was removed, so callers
	 * check contains first.
	 */
	public final Bitmap get(int assetId) {
		CacheEntry cacheEntry = entries.get(assetId);

		if (cacheEntry == null) {
			throw new IllegalArgumentException();
		}
		return cacheEntry.getBitmap();
	}

	public final boolean contains(int assetId) {
		return entries.containsKey(assetId);
	}

}
