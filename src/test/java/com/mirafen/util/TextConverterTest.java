/*
 * Checks TextConverter for code page 1252. A null buffer asks for the byte count, a buffer too
 * short gets that count negated, and continueFromUnicode writes the bytes.
 */
package com.mirafen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TextConverterTest
{
    @Test
    void encodesIntoTheCodePageAndReportsTheSizeNeeded()
    {
        TextConverter cvt = new TextConverter(1252);
        CharBuffer text = new CharBuffer();
        text.append("a\u20ac");
        assertEquals(2, cvt.fromUnicode(null, text, 0, text.m_nLength));
        assertEquals(-2, cvt.fromUnicode(new byte[1], text, 0, text.m_nLength));
        byte[] out = new byte[4];
        assertEquals(2, cvt.continueFromUnicode(out, text, 0, 2));
        assertEquals('a', out[0]);
        // The euro sign becomes the single byte 0x80 in code page 1252.
        assertEquals((byte) 0x80, out[1]);
    }
}
