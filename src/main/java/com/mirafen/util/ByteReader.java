package com.mirafen.util;

/**
 * The bytes of a buffer from an offset on, read in order; as a key it equals another reader or
 * key over the same bytes, which is how pattern bitmaps are looked up.
 */
public class ByteReader extends BytesKey {
    private final byte[] data;
    private int position;

    public ByteReader(byte[] buffer, int offset) {
        super(buffer, offset);
        this.data = getBytes();
    }

    public boolean atEnd() {
        return position >= data.length;
    }

    public int readByte() {
        return data[position++] & 0xFF;
    }

    /**
     * Reads a little-endian 32-bit value.
     */
    public int readInt() {
        int value = 0;
        for (int i = 0; i < 4; i++)
            value |= readByte() << (8 * i);
        return value;
    }
}
