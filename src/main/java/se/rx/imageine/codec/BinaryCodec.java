/*
 * Base class for big-endian, fixed-width encoding of booleans, ints, longs and floats in byte
 * arrays, plus a seeded hash over a byte range and a helper that reads a whole stream. The
 * cursor-based methods read the position from a shared ByteCursor and advance it by the width, so
 * consecutive calls lay values out back to back. The *At variants write at an explicit offset and
 * leave any cursor untouched. Floats travel as their raw 32-bit pattern through the int methods.
 */
package se.rx.imageine.codec;

import java.io.IOException;
import java.io.InputStream;

public class BinaryCodec {
	/** Starting seed for hashing. */
	private final long hashSeed;

	protected BinaryCodec(long hashSeed) {
		this.hashSeed = hashSeed;
	}

	protected boolean readBoolean(byte[] bytes, ByteCursor cursor, int width) {
		if (width > 1) throw new IllegalArgumentException();
		// Only the bytes 0 and 1 are accepted. Any other byte throws before the cursor moves.
		int value = bytes[cursor.getPosition()] & 0xff;
		if (value != 0 && value != 1) throw new RuntimeException("Not a boolean!");
		cursor.advance(width);
		return value == 1;
	}

	protected int readInt(byte[] bytes, ByteCursor cursor, int width) {
		if (width > Integer.SIZE / 8) throw new IllegalArgumentException();
		int result = 0;
		int start = cursor.getPosition();
		// Bytes are accumulated most significant first, so bytes 0x01 0x02 read with width 2 give
		// 258. With width 4 and a high byte of 0x80 or more, the result comes out negative.
		for(int i = start; i < start + width; i++)
			result = (result << 8) + (bytes[i] & 0xff);
		cursor.advance(width);
		return result;
	}

	protected float readFloat(byte[] bytes, ByteCursor cursor) {
		return Float.intBitsToFloat(readInt(bytes, cursor, 4));
	}

	protected long readLong(byte[] bytes, ByteCursor cursor, int width) {
		if (width > Long.SIZE / 8) throw new IllegalArgumentException();
		long result = 0;
		int start = cursor.getPosition();
		for(int i = start; i < start + width; i++)
			result = (result << 8) + (bytes[i] & 0xff);
		cursor.advance(width);
		return result;
	}

	protected void writeBoolean(byte[] bytes, ByteCursor cursor, boolean value, int width) {
		writeBooleanAt(bytes, cursor.getPosition(), value, width);
		cursor.advance(width);
	}

	protected void writeBooleanAt(byte[] bytes, int offset, boolean value, int width) {
		if (width > Byte.SIZE / 8) throw new IllegalArgumentException();
		bytes[offset] = (byte)(value ? 1 : 0);
	}

	protected void writeInt(byte[] bytes, ByteCursor cursor, int value, int width) {
		writeIntAt(bytes, cursor.getPosition(), value, width);
		cursor.advance(width);
	}

	protected void writeIntAt(byte[] bytes, int offset, int value, int width) {
		if (width > Integer.SIZE / 8) throw new IllegalArgumentException();
		// Emits only the low `width` bytes, highest first, so 258 with width 2 writes 0x01 then
		// 0x02. Any higher bytes of the value are dropped.
		for(int i = width - 1; i >= 0; i--)
			bytes[offset++] = (byte) (value >> (i * 8));
	}

	protected void writeFloat(byte[] bytes, ByteCursor cursor, float value) {
		writeInt(bytes, cursor, Float.floatToRawIntBits(value), Float.SIZE / 8);
	}

	protected void writeLong(byte[] bytes, ByteCursor cursor, long value, int width) {
		writeLongAt(bytes, cursor.getPosition(), value, width);
		cursor.advance(width);
	}

	protected void writeLongAt(byte[] bytes, int offset, long value, int width) {
		if (width > Long.SIZE / 8) throw new IllegalArgumentException();
		for(int i = width - 1; i >= 0; i--)
			bytes[offset++] = (byte) (value >> (i * 8));
	}

	protected long hashBytes(byte[] bytes, int position, int width) {
		long result = hashSeed, current = 0;
		if (width > Long.SIZE / 8) throw new IllegalArgumentException();
		// Folds the bytes from index `width` up to position - 1 into the hash in big-endian groups
		// of `width` bytes, with groups aligned to multiples of width. A trailing partial group is
		// mixed in at the last byte. Bytes before index `width` are not part of the hash.
		for(int i = width; i < position; i++) {
			current = (current << 8) + (bytes[i] & 0xff);
			if (i % width == width - 1) {
				result = mix(result, current);
				current = 0;
			} else if (i == position - 1)
				result = mix(result, current);
		}
		return result;
	}

	protected long mix(long hash, long value) {
		return hash ^ (value * hash + (hashSeed ^ value));
	}

	/**
	 * Reads available() bytes in one read and throws if fewer arrive. The stream is always closed.
	 * On IOException an empty array is returned, which callers reject as too short.
	 */
	protected byte[] readFully(InputStream stream) {
		byte[] result = null;
		try {
			int available = stream.available();
			result = new byte[available];
			// A short read throws a RuntimeException, which the IOException handler does not
			// catch, so it reaches the caller; the finally block still closes the stream.
			if (stream.read(result) != available)
				throw new RuntimeException("File corrupt or read error!");
		} catch (IOException e) {
			e.printStackTrace();
			result = new byte[0];
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
