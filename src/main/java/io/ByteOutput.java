package io;

import java.io.IOException;

/** Where bytes are written, such as text saved from a sheet. */
public interface ByteOutput
{
    void write(byte[] buffer, int offset, int len) throws IOException;
}
