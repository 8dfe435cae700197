package opc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A workbook package: the zip archive of an xlsx file. Opened on a file or a stream, it reads
 * every entry into memory, and parts are then read by name ("/xl/workbook.xml" or
 * "xl/workbook.xml"). Opened on an output stream, it collects the parts that the writers create,
 * which may be written without being closed, and writes them with [Content_Types].xml when it is
 * disposed.
 */
public class OpcPackage
{
    public OpcPackage(final String fileName) throws IOException
    {
        zipFilePath = new File(fileName).getAbsolutePath();
        final InputStream in = new FileInputStream(fileName);
        try {
            load(in);
        }
        finally {
            in.close();
        }
        out = null;
    }

    public OpcPackage(final InputStream in) throws IOException
    {
        zipFilePath = null;
        load(in);
        out = null;
    }

    public OpcPackage(final OutputStream out)
    {
        zipFilePath = null;
        this.out = out;
        defaultTypes.put("rels", "application/vnd.openxmlformats-package.relationships+xml");
        defaultTypes.put("xml", "application/xml");
    }

    private void load(final InputStream in) throws IOException
    {
        final ZipInputStream zin = new ZipInputStream(in);
        ZipEntry entry;
        while ((entry = zin.getNextEntry()) != null) {
            if (!entry.isDirectory()) {
                entries.put(entry.getName(), entry);
                parts.put(entry.getName(), readAll(zin));
            }
        }
    }

    private static byte[] readAll(final InputStream in) throws IOException
    {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }

    private static String entryName(final String partName)
    {
        return partName.startsWith("/") ? partName.substring(1) : partName;
    }

    /** The part's bytes as a stream, or null when the package holds no such part. */
    public InputStream GetPart(final String partName)
    {
        final Object data = parts.get(entryName(partName));
        if (data instanceof byte[]) {
            return new ByteArrayInputStream((byte[])data);
        }
        if (data instanceof ByteArrayOutputStream) {
            return new ByteArrayInputStream(((ByteArrayOutputStream)data).toByteArray());
        }
        return null;
    }

    public ZipEntry GetZipEntry(final String partName)
    {
        return (ZipEntry)entries.get(entryName(partName));
    }

    /** The file the package was read from, or null when it came from a stream. */
    public String getZipFilePath()
    {
        return zipFilePath;
    }

    /** A new part whose content type is given in an override. */
    public OutputStream CreatePart(final String partName, final String contentType)
    {
        overrideTypes.put("/" + entryName(partName), contentType);
        return CreateNewEntry(partName);
    }

    /** A new part whose content type follows from its extension. */
    public OutputStream CreateNewEntry(final String partName)
    {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        parts.put(entryName(partName), data);
        return data;
    }

    public void RegisterDefaultContentTypes(final String extension, final String contentType)
    {
        defaultTypes.put(extension.toLowerCase(), contentType);
    }

    public void RegisterContentTypes(final String extension, final String contentType)
    {
        RegisterDefaultContentTypes(extension, contentType);
    }

    /** Releases a package that was read. */
    public void close()
    {
        parts.clear();
        entries.clear();
    }

    /** Writes a package that was created: its content types, then every part, and closes it. */
    public void Dispose() throws IOException
    {
        if (out == null) {
            close();
            return;
        }
        final ZipOutputStream zout = new ZipOutputStream(out);
        zout.putNextEntry(new ZipEntry("[Content_Types].xml"));
        zout.write(contentTypesXml().getBytes(StandardCharsets.UTF_8));
        zout.closeEntry();
        for (final Iterator it = parts.entrySet().iterator(); it.hasNext();) {
            final Map.Entry e = (Map.Entry)it.next();
            zout.putNextEntry(new ZipEntry((String)e.getKey()));
            final Object data = e.getValue();
            zout.write(data instanceof byte[] ? (byte[])data : ((ByteArrayOutputStream)data).toByteArray());
            zout.closeEntry();
        }
        zout.finish();
        zout.close();
        parts.clear();
    }

    private String contentTypesXml()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        sb.append("<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">");
        for (final Iterator it = defaultTypes.entrySet().iterator(); it.hasNext();) {
            final Map.Entry e = (Map.Entry)it.next();
            sb.append("<Default Extension=\"").append(e.getKey())
              .append("\" ContentType=\"").append(e.getValue()).append("\"/>");
        }
        for (final Iterator it = overrideTypes.entrySet().iterator(); it.hasNext();) {
            final Map.Entry e = (Map.Entry)it.next();
            sb.append("<Override PartName=\"").append(e.getKey())
              .append("\" ContentType=\"").append(e.getValue()).append("\"/>");
        }
        sb.append("</Types>");
        return sb.toString();
    }

    private final String zipFilePath;
    private final OutputStream out;
    /** Entry name to byte[] for a read part, or to the ByteArrayOutputStream of a created one. */
    private final Map parts = new LinkedHashMap();
    private final Map entries = new LinkedHashMap();
    private final Map defaultTypes = new LinkedHashMap();
    private final Map overrideTypes = new LinkedHashMap();
}
