package com.mirafen.util;

/**
 * A converter of text to the bytes of a code page, under the name that the file information of
 * this part uses: the TextConverter that LocaleUtils hands out is one.
 */
public interface CodePageEncoder
{
    /**
     * Writes count characters of src from start into dst in the code page and returns the number
     * of bytes written.
     */
    int fromUnicode(byte[] dst, CharBuffer src, int start, int count);
}
