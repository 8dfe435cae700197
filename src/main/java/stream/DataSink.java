package stream;

import java.io.IOException;

/** Bytes that a writer puts out in order, to memory, a file or a stream. */
public interface DataSink extends io.DataAccessor
{
    void write(byte[] buffer, int offset, int len) throws IOException;

    boolean isSeekable();

    void seek(long position) throws IOException;

    long getPosition() throws IOException;

    /** Hands on what was written so far. */
    void flush() throws IOException;

    void release() throws IOException;
}
