package io;

import java.io.IOException;

/** A sink of bytes that holds a file or stream until it is released. */
public interface DataAccessor extends ByteSink
{
    void release() throws IOException;
}
