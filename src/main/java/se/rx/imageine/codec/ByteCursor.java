package se.rx.imageine.codec;

/**
 * Tracks a shared position for {@link BinaryCodec}, so that several read or write calls in a row
 * need no computed offset.
 *
 * @see BinaryCodec#readInt(byte[], ByteCursor, int)
 * @see BinaryCodec#writeInt(byte[], ByteCursor, int, int)
 */
class ByteCursor {
    private int position = 0;

    /**
     * No bounds check is made, so the position can pass the array end.
     */
    public void advance(int numBytes) { position += numBytes; }

    public int getPosition() {
        return position;
    }
}
