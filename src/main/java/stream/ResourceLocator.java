package stream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Where a workbook came from or goes to: a file, a URL, a path relative to another locator, or
 * bytes held in memory (what was read from a stream).
 */
public class ResourceLocator
{
    protected ResourceLocator(final File file, final URL url, final String relativePath, final byte[] data)
    {
        this.file = file;
        this.url = url;
        this.relativePath = relativePath;
        this.data = data;
    }

    protected ResourceLocator(final ResourceLocator other)
    {
        this(other.file, other.url, other.relativePath, other.data);
    }

    /** An absolute path gives a file locator, any other a relative one. */
    public static ResourceLocator getARL(final String path)
    {
        final File f = new File(path);
        return f.isAbsolute() ? new ResourceLocator(f, null, null, null) : new ResourceLocator(null, null, path, null);
    }

    public static ResourceLocator getARL(final File file)
    {
        return new ResourceLocator(file, null, null, null);
    }

    public static ResourceLocator getARL(final URL url)
    {
        return new ResourceLocator(null, url, null, null);
    }

    /** Reads the stream to its end and keeps the bytes. */
    public static ResourceLocator getARL(final InputStream in) throws IOException
    {
        return new ResourceLocator(null, null, null, readAll(in));
    }

    protected static byte[] readAll(final InputStream in) throws IOException
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The file of a file locator, or null. */
    public File getFile()
    {
        return file;
    }

    public URL getURL()
    {
        return url;
    }

    public String getRelativePath()
    {
        return relativePath;
    }

    /** The bytes of a memory locator, or null. */
    public byte[] getData()
    {
        return data;
    }

    /** A stream of the resource; for bytes in memory it is a ByteArrayInputStream. */
    public InputStream getJavaInputStream() throws IOException
    {
        if (data != null) {
            return new ByteArrayInputStream(data);
        }
        if (file != null) {
            return new FileInputStream(file);
        }
        if (url != null) {
            return url.openStream();
        }
        throw new IOException("No resource at " + relativePath);
    }

    /**
     * The other locator as a path relative to this one's folder: for a file in the same folder,
     * its name. A locator that is not under this one's folder is returned as it is.
     */
    public ResourceLocator relativize(final ResourceLocator other)
    {
        if (file == null || other.file == null) {
            return other;
        }
        final File dir = file.getAbsoluteFile().getParentFile();
        final String base = dir == null ? "" : dir.getPath() + File.separator;
        final String path = other.file.getAbsolutePath();
        if (!path.startsWith(base)) {
            return other;
        }
        return new ResourceLocator(null, null, path.substring(base.length()), null);
    }

    /** A relative locator resolved against this one's folder; any other is returned as it is. */
    public ResourceLocator resolve(final ResourceLocator other)
    {
        if (other.relativePath == null) {
            return other;
        }
        if (file != null) {
            return new ResourceLocator(new File(file.getAbsoluteFile().getParentFile(), other.relativePath), null, null, null);
        }
        if (url != null) {
            try {
                return new ResourceLocator(null, new URL(url, other.relativePath.replace('\\', '/')), null, null);
            }
            catch (final java.net.MalformedURLException ex) {
                return other;
            }
        }
        return other;
    }

    public String toString()
    {
        if (file != null) {
            return file.getPath();
        }
        if (url != null) {
            return url.toString();
        }
        return relativePath != null ? relativePath : "";
    }

    private final File file;
    private final URL url;
    private final String relativePath;
    private final byte[] data;
}
