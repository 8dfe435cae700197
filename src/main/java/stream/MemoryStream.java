/*
 * Holds bytes in a growable array that serves as both a source and a sink, with one position
 * shared by reads, writes and seeks. length marks the end of valid data and can be smaller than
 * the array. A write can move past length and extend it, while a read stops at it. Seeking is
 * free, so a writer can go back and patch earlier bytes.
 */
package stream;

import java.io.IOException;
import java.util.Arrays;

/** Bytes in memory that can be read, written and sought over. */
public class MemoryStream implements DataSource, DataSink
{
    public MemoryStream()
    {
        // Starts with room for 256 bytes; write grows the array as needed.
        data = new byte[256];
        length = 0;
    }

    public MemoryStream(final byte[] bytes)
    {
        // The caller's array is held as it is, so writes within its size change that array.
        data = bytes;
        length = bytes.length;
    }

    /**
     * The first count bytes of head, followed by the rest of source, so that a source that
     * cannot seek can be read again from its start.
     */
    public MemoryStream(final byte[] head, final int count, final DataSource source) throws IOException
    {
        this();
        if (count > 0) {
            write(head, 0, count);
        }
        final byte[] buf = new byte[8192];
        int n;
        while ((n = source.read(buf, 0, buf.length)) > 0) {
            write(buf, 0, n);
        }
        // Rewinds so that a later read starts at the first byte of head.
        position = 0;
    }

    public int read(final byte[] buffer, final int offset, final int len)
    {
        if (position >= length) {
            // A zero-length read at the end returns 0, not -1, as stream contracts expect.
            return len == 0 ? 0 : -1;
        }
        final int n = (int)Math.min(len, length - position);
        System.arraycopy(data, (int)position, buffer, offset, n);
        position += n;
        return n;
    }

    public void write(final byte[] buffer, final int offset, final int len)
    {
        final int end = (int)position + len;
        if (end > data.length) {
            // Grows to at least double, so 256 bytes of room and a write ending at 300 give 512.
            data = Arrays.copyOf(data, Math.max(end, data.length * 2));
        }
        System.arraycopy(buffer, offset, data, (int)position, len);
        position = end;
        // A write in the middle keeps the longer length.
        if (end > length) {
            length = end;
        }
    }

    public boolean isSeekable()
    {
        return true;
    }

    public void seek(final long pos)
    {
        position = pos;
    }

    public long getPosition()
    {
        return position;
    }

    public long length()
    {
        return length;
    }

    public void setLength(final long newLength)
    {
        if (newLength > data.length) {
            data = Arrays.copyOf(data, (int)newLength);
        }
        length = (int)newLength;
        // Pulls position back so that a shrink leaves no position past the end.
        if (position > length) {
            position = length;
        }
    }

    public void flush()
    {
    }

    public byte[] toByteArray()
    {
        return Arrays.copyOf(data, length);
    }

    public void release() throws IOException
    {
    }

    private byte[] data;
    private int length;
    private long position;
}
