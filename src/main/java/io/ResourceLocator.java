package io;

import java.io.IOException;
import java.io.InputStream;

/** A workbook's locator that also hands its bytes out as a stream the compound reader takes. */
public class ResourceLocator extends stream.ResourceLocator
{
    protected ResourceLocator(final stream.ResourceLocator other)
    {
        super(other);
    }

    public static ResourceLocator getARL(final String path)
    {
        return new ResourceLocator(stream.ResourceLocator.getARL(path));
    }

    public static ResourceLocator getARL(final InputStream in) throws IOException
    {
        return new ResourceLocator(stream.ResourceLocator.getARL(in));
    }

    /** The bytes of the resource, from their start. */
    public ByteInputStream getInputStream() throws IOException
    {
        final byte[] data = getData();
        if (data != null) {
            return new ByteInputStream(data);
        }
        final InputStream in = getJavaInputStream();
        try {
            return new ByteInputStream(readAll(in));
        }
        finally {
            in.close();
        }
    }
}
