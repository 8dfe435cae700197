package io;

import java.io.IOException;
import java.io.OutputStream;

import stream.OutputStreamSink;

/** An output stream taken as a sink; what is written reaches the stream on release. */
public class OutputStreamWrapper extends OutputStreamSink
{
    public OutputStreamWrapper(final OutputStream out)
    {
        super(out);
    }
}
