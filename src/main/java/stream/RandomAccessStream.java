/*
 * Wraps a RandomAccessFile so that one object can read, write and seek in a file. The file pointer
 * is the single position, so reads and writes move it alike and getPosition reports it. flush does
 * nothing because each write goes straight to the file. release closes the file, so no call works
 * after it.
 */
package stream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** A file that can be read, written and sought over. */
public class RandomAccessStream implements DataSource, DataSink
{
    protected RandomAccessStream(final RandomAccessFile file)
    {
        this.file = file;
    }

    /** Opens the file with the mode of RandomAccessFile ("r" or "rw"); "rw" empties it. */
    public static RandomAccessStream create(final File path, final String mode) throws IOException
    {
        return new RandomAccessStream(open(path, mode));
    }

    protected static RandomAccessFile open(final File path, final String mode) throws IOException
    {
        final RandomAccessFile f = new RandomAccessFile(path, mode);
        // Any mode with 'w' cuts the file to zero, so old content never survives past a new,
        // shorter write.
        if (mode.indexOf('w') >= 0) {
            f.setLength(0);
        }
        return f;
    }

    public static RandomAccessStream create(final String path, final String mode) throws IOException
    {
        return create(new File(path), mode);
    }

    public int read(final byte[] buffer, final int offset, final int len) throws IOException
    {
        // Loops because one file read may return fewer bytes than asked.
        int total = 0;
        while (total < len) {
            final int n = file.read(buffer, offset + total, len - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        // -1 only when nothing at all was read; a short read at the end returns its count.
        return total == 0 && len > 0 ? -1 : total;
    }

    public void write(final byte[] buffer, final int offset, final int len) throws IOException
    {
        file.write(buffer, offset, len);
    }

    public boolean isSeekable()
    {
        return true;
    }

    public void seek(final long pos) throws IOException
    {
        file.seek(pos);
    }

    public long getPosition() throws IOException
    {
        return file.getFilePointer();
    }

    public long length() throws IOException
    {
        return file.length();
    }

    public void flush()
    {
    }

    public void release() throws IOException
    {
        file.close();
    }

    private final RandomAccessFile file;
}
