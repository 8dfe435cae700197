package com.mirafen.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * Encodes text into the bytes of a Windows code page. fromUnicode starts a conversion and
 * continueFromUnicode goes on with it; both return the number of bytes written, the number
 * needed when the destination is null, or a negative number when it is too small.
 */
public class TextConverter implements CodePageEncoder
{
    private final Charset charset;
    private final CharsetEncoder encoder;

    public TextConverter(int codePage)
    {
        charset = charsetFor(codePage);
        encoder = charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
    }

    private static Charset charsetFor(int codePage)
    {
        String[] names = { "windows-" + codePage, "x-windows-" + codePage, "Cp" + codePage, "MS" + codePage, "x-IBM" + codePage };
        for (int i = 0; i < names.length; i++) {
            try {
                if (Charset.isSupported(names[i]))
                    return Charset.forName(names[i]);
            } catch (IllegalArgumentException e) {
                // not a legal name; try the next
            }
        }
        return Charset.forName("windows-1252");
    }

    /**
     * Starts a new conversion and encodes count chars of src from start.
     */
    public int fromUnicode(byte[] dst, com.mirafen.util.CharBuffer src, int start, int count)
    {
        synchronized (encoder) {
            encoder.reset();
            return continueFromUnicode(dst, src, start, count);
        }
    }

    public int continueFromUnicode(byte[] dst, com.mirafen.util.CharBuffer src, int start, int count)
    {
        byte[] bytes;
        synchronized (encoder) {
            try {
                ByteBuffer bb = encoder.encode(CharBuffer.wrap(src.m_chars, start, count));
                bytes = new byte[bb.remaining()];
                bb.get(bytes);
            } catch (java.nio.charset.CharacterCodingException e) {
                throw new IllegalStateException(e);
            }
        }
        if (dst == null)
            return bytes.length;
        if (dst.length < bytes.length)
            return -bytes.length;
        System.arraycopy(bytes, 0, dst, 0, bytes.length);
        return bytes.length;
    }
}
