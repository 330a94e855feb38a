/*
 * Checks BitmapCache's ownership rules with small solid-colour bitmaps. A put on an existing id
 * recycles the old bitmap, recycleUnused frees and removes every entry not put with the keep flag,
 * and putScaled either caches the source itself or draws a new bitmap. Each test gets its own
 * cache built on the application's resources.
 */
package se.rx.gl.texture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The cache owns its bitmaps: it recycles what it replaces or drops, and nothing else. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapCacheTest {

	private final BitmapCache cache = new BitmapCache(RuntimeEnvironment.getApplication().getResources());

	/**
	 * A mutable ARGB bitmap of one colour, so any pixel read tells whether a filter or scale
	 * changed it.
	 */
	private static Bitmap filled(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	@Test
	public void replacingAnIdRecyclesTheOldBitmap() {
		Bitmap old = filled(4, 4, Color.RED);
		Bitmap replacement = filled(4, 4, Color.RED);
		cache.put(1, old);
		cache.put(1, replacement);
		assertTrue(old.isRecycled());
		assertFalse(replacement.isRecycled());
		assertSame(replacement, cache.get(1));
	}

	@Test
	public void recycleUnusedDropsAndRecyclesOnlyTheEntriesNotKept() {
		Bitmap kept = filled(4, 4, Color.RED);
		Bitmap unused = filled(4, 4, Color.RED);
		// The third argument marks the entry for recycleUnused to keep; the two-argument put
		// leaves it unmarked.
		cache.put(1, kept, true);
		cache.put(2, unused);
		cache.recycleUnused();
		assertSame(kept, cache.get(1));
		assertFalse(kept.isRecycled());
		assertTrue(unused.isRecycled());
		assertFalse(cache.contains(2));
		// A missing id makes get throw rather than return null.
		assertThrows(IllegalArgumentException.class, () -> cache.get(2));
	}

	@Test
	public void putScaledReturnsTrueOnlyWhenItDrewANewBitmap() {
		Bitmap source = filled(8, 8, Color.RED);

		assertFalse("same size, no filter: the source itself is cached", cache.putScaled(1, source, null, 8, 8));
		assertSame(source, cache.get(1));

		PorterDuffColorFilter blue = new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN);
		// SRC_IN with blue turns every opaque red pixel blue, which pixel 4,4 shows.
		assertTrue("a filter needs a new bitmap", cache.putScaled(2, source, null, 8, 8, false, blue));
		assertNotSame(source, cache.get(2));
		assertEquals(Color.BLUE, cache.get(2).getPixel(4, 4));

		assertTrue("a new size needs a new bitmap", cache.putScaled(3, source, null, 4, 2));
		Bitmap scaled = cache.get(3);
		assertEquals(4, scaled.getWidth());
		assertEquals(2, scaled.getHeight());
		assertEquals("the earlier filter is not reused", Color.RED, scaled.getPixel(1, 1));
		// Id 1 holds the source itself, so the later puts of other ids must leave it alive and
		// unchanged.
		assertFalse("the caller still owns the source", source.isRecycled());
		assertEquals(Color.RED, source.getPixel(4, 4));
	}
}
