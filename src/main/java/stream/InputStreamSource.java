package stream;

import java.io.IOException;
import java.io.InputStream;

/** A source over an input stream; it reads forward only. */
public class InputStreamSource implements DataSource
{
    public InputStreamSource(final InputStream in)
    {
        this.in = in;
    }

    public int read(final byte[] buffer, final int offset, final int len) throws IOException
    {
        // Reads until len bytes or the end, since a stream may return fewer than asked.
        int total = 0;
        while (total < len) {
            final int n = in.read(buffer, offset + total, len - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        if (total == 0 && len > 0) {
            return -1;
        }
        position += total;
        return total;
    }

    public boolean isSeekable()
    {
        return false;
    }

    /** Only a move forward is possible: the bytes between are skipped. */
    public void seek(final long pos) throws IOException
    {
        if (pos < position) {
            throw new IOException("The stream cannot seek back");
        }
        while (position < pos) {
            final long n = in.skip(pos - position);
            if (n <= 0) {
                break;
            }
            position += n;
        }
    }

    public long getPosition()
    {
        return position;
    }

    /** The stream belongs to the caller, who closes it. */
    public void release()
    {
    }

    private final InputStream in;
    private long position;
}
