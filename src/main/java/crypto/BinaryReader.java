package crypto;

import java.io.EOFException;
import java.io.IOException;

import stream.DataSource;

/** Little-endian numbers read from a stream, as the encryption headers hold them. */
public class BinaryReader
{
    private BinaryReader()
    {
    }

    /** Reads four bytes into buf and returns them as a little-endian int. */
    public static int ReadInt32(final DataSource in, final byte[] buf) throws IOException
    {
        int pos = 0;
        while (pos < 4) {
            final int n = in.read(buf, pos, 4 - pos);
            if (n <= 0) {
                throw new EOFException();
            }
            pos += n;
        }
        return (buf[0] & 0xff) | (buf[1] & 0xff) << 8 | (buf[2] & 0xff) << 16 | (buf[3] & 0xff) << 24;
    }
}
