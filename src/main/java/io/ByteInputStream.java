package io;

/** Bytes read from a stream of a compound file, or from a locator. */
public class ByteInputStream extends stream.MemoryStream
{
    public ByteInputStream(final byte[] data)
    {
        super(data);
    }
}
