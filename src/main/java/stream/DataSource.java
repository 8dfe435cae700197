package stream;

import java.io.IOException;

/** Bytes that a reader takes in order, from memory, a file or a stream. */
public interface DataSource
{
    /** Reads up to len bytes; returns the count read, or -1 at the end. */
    int read(byte[] buffer, int offset, int len) throws IOException;

    /** Whether seek can move back. */
    boolean isSeekable();

    void seek(long position) throws IOException;

    long getPosition() throws IOException;

    /** Releases what the source holds. */
    void release() throws IOException;
}
