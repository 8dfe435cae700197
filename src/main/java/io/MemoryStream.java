package io;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import stream.DataSink;

/**
 * Bytes in memory: those of a stream, those given, or, over a sink, those written, which
 * reach the sink on release.
 */
public class MemoryStream extends stream.MemoryStream
{
    public MemoryStream(final byte[] data)
    {
        super(data);
    }

    public MemoryStream(final ByteArrayInputStream in)
    {
        super(readAll(in));
    }

    public MemoryStream(final DataSink target)
    {
        super();
        this.target = target;
    }

    private static byte[] readAll(final ByteArrayInputStream in)
    {
        final byte[] data = new byte[in.available()];
        in.read(data, 0, data.length);
        return data;
    }

    public void release() throws IOException
    {
        if (target != null) {
            final byte[] data = toByteArray();
            target.seek(0);
            target.write(data, 0, data.length);
            target = null;
        }
    }

    private DataSink target;
}
