package com.mirafen.util;

/**
 * A globally unique id as the xml reader and the fill properties read it: from its registry text
 * or from the 16 bytes of its binary form. Two are equal when their ids are.
 */
public final class GloballyUniqueId
{
    private final Guid guid;

    /**
     * Parses the registry form XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX, with or without braces;
     * malformed text throws NumberFormatException.
     */
    public GloballyUniqueId(String text)
    {
        String s = text.trim();
        if (s.startsWith("{") && s.endsWith("}"))
            s = s.substring(1, s.length() - 1);
        if (s.length() != 36 || s.charAt(8) != '-' || s.charAt(13) != '-' || s.charAt(18) != '-' || s.charAt(23) != '-')
            throw new NumberFormatException(text);
        String tail = s.substring(19, 23) + s.substring(24);
        int[] b = new int[8];
        for (int i = 0; i < 8; i++)
            b[i] = Integer.parseInt(tail.substring(2 * i, 2 * i + 2), 16);
        guid = new Guid((int) Long.parseLong(s.substring(0, 8), 16), Integer.parseInt(s.substring(9, 13), 16),
                Integer.parseInt(s.substring(14, 18), 16), b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7]);
    }

    /**
     * Reads the binary form at offset: a 32-bit and two 16-bit fields, low byte first, then eight
     * bytes.
     */
    public GloballyUniqueId(byte[] data, int offset)
    {
        int data1 = data[offset] & 0xff | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16
                | (data[offset + 3] & 0xff) << 24;
        int data2 = data[offset + 4] & 0xff | (data[offset + 5] & 0xff) << 8;
        int data3 = data[offset + 6] & 0xff | (data[offset + 7] & 0xff) << 8;
        int p = offset + 8;
        guid = new Guid(data1, data2, data3, data[p], data[p + 1], data[p + 2], data[p + 3], data[p + 4],
                data[p + 5], data[p + 6], data[p + 7]);
    }

    public boolean equals(Object o)
    {
        return o instanceof GloballyUniqueId && guid.equals(((GloballyUniqueId) o).guid);
    }

    public int hashCode()
    {
        return guid.hashCode();
    }

    /**
     * The registry form {XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX}.
     */
    public String toString()
    {
        return guid.toString();
    }
}
