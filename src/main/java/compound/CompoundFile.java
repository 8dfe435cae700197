package compound;

import io.ByteInputStream;
import io.Storage;

import java.io.IOException;

import stream.DataSink;
import stream.DataSource;

/** Opens and creates compound files, and tells one by its first bytes. */
public class CompoundFile
{
    private CompoundFile()
    {
    }

    public static Storage openStorage(final DataSource source, final int mode) throws IOException
    {
        return Storage.open(source);
    }

    public static Storage createStorage(final DataSink target, final int mode)
    {
        return Storage.create(target);
    }

    /** Whether the source starts with the compound file signature; it is left at its start. */
    public static boolean CheckSignature(final DataSource source) throws IOException
    {
        final byte[] head = new byte[8];
        source.seek(0);
        final int n = source.read(head, 0, 8);
        source.seek(0);
        return n == 8 && Storage.hasSignature(head, 8);
    }

    public static boolean CheckSignature(final ByteInputStream source) throws IOException
    {
        return CheckSignature((DataSource)source);
    }
}
