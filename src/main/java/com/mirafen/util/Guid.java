package com.mirafen.util;

/**
 * A 128-bit globally unique id in its usual parts: a 32-bit, two 16-bit and eight 8-bit fields.
 * Two Guids are equal when all their parts are.
 */
public final class Guid
{
    private final int data1;
    private final short data2;
    private final short data3;
    private final byte[] data4 = new byte[8];

    public Guid(int data1, int data2, int data3, int b0, int b1, int b2, int b3, int b4, int b5, int b6, int b7)
    {
        this.data1 = data1;
        this.data2 = (short) data2;
        this.data3 = (short) data3;
        int[] b = { b0, b1, b2, b3, b4, b5, b6, b7 };
        for (int i = 0; i < 8; i++)
            data4[i] = (byte) b[i];
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof Guid))
            return false;
        Guid g = (Guid) o;
        return data1 == g.data1 && data2 == g.data2 && data3 == g.data3 && java.util.Arrays.equals(data4, g.data4);
    }

    public int hashCode()
    {
        return data1 ^ (data2 << 16 | data3 & 0xffff) ^ java.util.Arrays.hashCode(data4);
    }

    /**
     * The registry form {XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX}.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder(38);
        sb.append('{').append(String.format("%08X-%04X-%04X-", data1, data2 & 0xffff, data3 & 0xffff));
        for (int i = 0; i < 8; i++) {
            if (i == 2)
                sb.append('-');
            sb.append(String.format("%02X", data4[i] & 0xff));
        }
        return sb.append('}').toString();
    }
}
