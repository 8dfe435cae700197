package com.mirafen.util;

import java.util.Arrays;

/**
 * A map key made of the bytes of a buffer from an offset on, such as the bytes of a picture, equal
 * to another key with the same bytes.
 */
public class BytesKey {
    private final byte[] bytes;
    private final int hash;

    public BytesKey(byte[] buffer, int offset) {
        this.bytes = Arrays.copyOfRange(buffer, offset, buffer.length);
        this.hash = Arrays.hashCode(bytes);
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    public boolean equals(Object o) {
        return o instanceof BytesKey && Arrays.equals(bytes, ((BytesKey) o).bytes);
    }

    public int hashCode() {
        return hash;
    }
}
