/*
 * Checks that BitmapUtils.scaleBitmap with its last argument true copies an immutable source even
 * at an unchanged size, and that the copy is mutable and independent of it.
 */
package se.rx.gl.texture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilsTest {

	@Test
	public void scaleBitmapReturnsANewMutableCopyEvenAtTheSameSize() {
		int[] green = new int[6 * 6];
		Arrays.fill(green, Color.GREEN);
		// Built from a pixel array, which makes the bitmap immutable, so a mutable result cannot
		// be the source object itself.
		Bitmap source = Bitmap.createBitmap(green, 6, 6, Bitmap.Config.ARGB_8888); // immutable

		Bitmap copy = BitmapUtils.scaleBitmap(source, 6, 6, true);

		assertNotSame(source, copy);
		assertTrue(copy.isMutable());
		assertEquals(6, copy.getWidth());
		assertEquals(6, copy.getHeight());
		assertEquals(Color.GREEN, copy.getPixel(3, 3));
		// Writing to the copy and then recycling it must leave the source green and alive, which
		// shows they share no pixels.
		copy.eraseColor(Color.BLUE);
		copy.recycle();
		assertFalse(source.isRecycled());
		assertEquals(Color.GREEN, source.getPixel(3, 3));
	}
}
