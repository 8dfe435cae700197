package stream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A sink over an output stream. A stream cannot seek, so the bytes are kept in memory, where
 * a writer may go back to patch them, and handed to the stream on release.
 */
public class OutputStreamSink implements DataSink
{
    public OutputStreamSink(final OutputStream out)
    {
        this.out = out;
    }

    public void write(final byte[] buffer, final int offset, final int len)
    {
        buffer().write(buffer, offset, len);
    }

    public boolean isSeekable()
    {
        return true;
    }

    public void seek(final long pos)
    {
        buffer().seek(pos);
    }

    public long getPosition()
    {
        return buffer().getPosition();
    }

    /** The bytes stay in memory until release, where a writer can still patch them. */
    public void flush()
    {
    }

    /** Writes what was collected to the stream and flushes it; a second release does nothing. */
    public void release() throws IOException
    {
        if (memory != null) {
            writeTo(out, memory.toByteArray());
            memory = null;
            out.flush();
        }
    }

    protected void writeTo(final OutputStream target, final byte[] bytes) throws IOException
    {
        target.write(bytes);
    }

    private MemoryStream buffer()
    {
        if (memory == null) {
            memory = new MemoryStream();
        }
        return memory;
    }

    private final OutputStream out;
    private MemoryStream memory;
}
