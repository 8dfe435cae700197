/*
 * Loads all of a source at once into a String and then hands it out one char at a time. set reads
 * the source to its end, decodes it with the charset of the code page and drops a leading
 * byte-order mark. restart rewinds without decoding again.
 */
package stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Reads a text file into a sheet: the bytes of a source decoded with a Windows code page
 * (1200 and 1201 are UTF-16 little- and big-endian; 65001 is UTF-8).
 */
public class TextReader implements TextInput
{
    public TextReader()
    {
    }

    public void set(final DataSource source, final short codePage) throws IOException
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buf = new byte[8192];
        int n;
        while ((n = source.read(buf, 0, buf.length)) > 0) {
            bytes.write(buf, 0, n);
        }
        // The mask reads the short as unsigned, so 65001, which is stored as -535, comes back as
        // 65001.
        String s = new String(bytes.toByteArray(), charsetFor(codePage & 0xffff));
        // A leading U+FEFF is a byte-order mark and would otherwise become the first cell
        // character.
        if (s.length() > 0 && s.charAt(0) == '\uFEFF') {
            s = s.substring(1);
        }
        text = s;
        index = 0;
    }

    static Charset charsetFor(final int codePage)
    {
        switch (codePage) {
            case 1200: return Charset.forName("UTF-16LE");
            case 1201: return Charset.forName("UTF-16BE");
            case 65001: return Charset.forName("UTF-8");
            case 0: return Charset.forName("windows-1252");
            default:
                try {
                    // Tries the windows- name, then Cp, and falls back to windows-1252 when the
                    // platform knows neither.
                    return Charset.forName("windows-" + codePage);
                }
                catch (final Exception ex) {
                    try {
                        return Charset.forName("Cp" + codePage);
                    }
                    catch (final Exception ex2) {
                        return Charset.forName("windows-1252");
                    }
                }
        }
    }

    public void restart()
    {
        index = 0;
    }

    public char getNextChar()
    {
        if (text == null || index >= text.length()) {
            // Returns '\0' at the end, after release, or before set.
            return '\0';
        }
        return text.charAt(index++);
    }

    public void release()
    {
        text = null;
    }

    private String text;
    private int index;
}
