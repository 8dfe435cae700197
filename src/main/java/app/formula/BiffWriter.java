package app.formula;

import java.io.ByteArrayOutputStream;

/**
 * Writes formula tokens in the file format: BIFF8 when m_bBiff8 is set, else the older format.
 */
public class BiffWriter
{
    public final boolean m_bBiff8;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public BiffWriter(boolean biff8)
    {
        m_bBiff8 = biff8;
    }

    public void putByte(int value)
    {
        out.write(value & 0xFF);
    }

    public void putShort(int value)
    {
        putByte(value);
        putByte(value >> 8);
    }

    /**
     * Writes an operand token's id.
     */
    public void putOperandToken(short token)
    {
        putByte(token);
    }

    /**
     * Writes count reserved zero bytes.
     */
    public void putPadding(int count)
    {
        for (int i = 0; i < count; i++)
            putByte(0);
    }

    public byte[] toByteArray()
    {
        return out.toByteArray();
    }
}
