package io;

import java.io.OutputStream;

import stream.OutputStreamSink;

/** An output stream that a selection's text is written to; the bytes reach it on release. */
public class StreamAccessor extends OutputStreamSink
{
    public StreamAccessor(final OutputStream out)
    {
        super(out);
    }
}
