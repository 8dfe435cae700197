package com.mirafen.util;

/**
 * Walks the set bits of a flag word from the lowest up; next() gives the 1-based position of
 * each, so bit 0 is 1 and bit 31 is 32.
 */
public class BitIterator {
    private int bits;

    public BitIterator(int bits) {
        this.bits = bits;
    }

    public boolean hasNext() {
        return bits != 0;
    }

    public int next() {
        if (bits == 0)
            throw new java.util.NoSuchElementException();
        int bit = Integer.numberOfTrailingZeros(bits);
        bits &= bits - 1;
        return bit + 1;
    }
}
