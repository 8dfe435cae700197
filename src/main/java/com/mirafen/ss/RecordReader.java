package com.mirafen.ss;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.mirafen.util.CorruptFileException;

import stream.DataSource;

/**
 * Reads the records of a binary (BIFF8) workbook stream. Each record is a 2 byte type, a 2 byte
 * length and its body; CONTINUE records (type 60) that follow are joined to the body, and their
 * starts are kept so that a string broken across them is read with its new option byte. The
 * get... methods read little-endian values from the body at position.
 */
public class RecordReader
{
    /** The type of the record that carries on the body of the one before it. */
    public static final int CONTINUE = 60;

    /** The read position in the body of the current record. */
    public int position;

    private final byte[] stream;
    private int streamPos;
    private int recordType = -1;
    private byte[] body = new byte[0];
    private int length;
    private int[] continueStarts = new int[0];

    /** Reads the records of the whole source. */
    public RecordReader(DataSource source) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = source.read(buffer, 0, buffer.length)) > 0)
        {
            out.write(buffer, 0, n);
        }
        stream = out.toByteArray();
    }

    /** Reads records of the given bytes. */
    public RecordReader(byte[] data)
    {
        stream = data;
    }

    /**
     * Reads the next record with its CONTINUE records into the body and sets position to its
     * start. Returns false at the end of the stream.
     */
    public boolean readRecord()
    {
        if (streamPos + 4 > stream.length)
        {
            recordType = -1;
            length = 0;
            position = 0;
            return false;
        }
        recordType = word(stream, streamPos);
        int len = Math.min(word(stream, streamPos + 2), stream.length - streamPos - 4);
        ByteArrayOutputStream out = new ByteArrayOutputStream(len);
        out.write(stream, streamPos + 4, len);
        streamPos += 4 + len;
        int[] starts = new int[0];
        while (recordType != CONTINUE && streamPos + 4 <= stream.length && word(stream, streamPos) == CONTINUE)
        {
            int clen = Math.min(word(stream, streamPos + 2), stream.length - streamPos - 4);
            int[] grown = new int[starts.length + 1];
            System.arraycopy(starts, 0, grown, 0, starts.length);
            grown[starts.length] = out.size();
            starts = grown;
            out.write(stream, streamPos + 4, clen);
            streamPos += 4 + clen;
        }
        body = out.toByteArray();
        length = body.length;
        continueStarts = starts;
        position = 0;
        return true;
    }

    /** The type of the current record, -1 past the end. */
    public int getRecordType()
    {
        return recordType;
    }

    /** The length of the current record's body, CONTINUE records included. */
    public int getLength()
    {
        return length;
    }

    /** The type of the next record, without reading it; -1 at the end. */
    public int peekRecord()
    {
        return streamPos + 4 <= stream.length ? word(stream, streamPos) : -1;
    }

    /** The body of the current record. */
    public byte[] getData()
    {
        return body;
    }

    public void skip(int count)
    {
        position += count;
    }

    public byte get() throws IOException
    {
        check(1);
        return body[position++];
    }

    public short getShort() throws IOException
    {
        check(2);
        short value = (short) word(body, position);
        position += 2;
        return value;
    }

    /** An unsigned 16 bit value. */
    public int getWord() throws IOException
    {
        return getShort() & 0xFFFF;
    }

    public int getInt() throws IOException
    {
        check(4);
        int value = word(body, position) | (word(body, position + 2) << 16);
        position += 4;
        return value;
    }

    public double getDouble() throws IOException
    {
        int low = getInt();
        int high = getInt();
        return Double.longBitsToDouble(((long) high << 32) | (low & 0xFFFFFFFFL));
    }

    /**
     * An RK number: bit 0 says the value is divided by 100, bit 1 that the upper 30 bits are an
     * integer rather than the upper bits of a double.
     */
    public double getRK() throws IOException
    {
        return decodeRK(getInt());
    }

    public static double decodeRK(int rk)
    {
        double value;
        if ((rk & 2) != 0)
        {
            value = rk >> 2;
        }
        else
        {
            value = Double.longBitsToDouble(((long) (rk & 0xFFFFFFFC)) << 32);
        }
        return (rk & 1) != 0 ? value / 100 : value;
    }

    /** A unicode string with a 16 bit character count, an option byte and its characters. */
    public String readString() throws IOException
    {
        return readString(getWord());
    }

    /** A unicode string of the given character count: an option byte and its characters. */
    public String readString(int count) throws IOException
    {
        int options = get();
        int runs = 0;
        int extLength = 0;
        if ((options & 8) != 0)
        {
            runs = getWord();
        }
        if ((options & 4) != 0)
        {
            extLength = getInt();
        }
        String text = readChars(count, (options & 1) != 0);
        position += runs * 4 + extLength;
        return text;
    }

    /** A string with an 8 bit character count, as in a sheet name. */
    public String readShortString() throws IOException
    {
        return readString(get() & 0xFF);
    }

    /**
     * Reads count characters, 16 bit when wide; where a CONTINUE record starts inside them, the
     * option byte at its start chooses the width of the rest.
     */
    private String readChars(int count, boolean wide) throws IOException
    {
        StringBuilder text = new StringBuilder(count);
        while (text.length() < count)
        {
            int end = nextContinue(position);
            if (position == end && text.length() > 0)
            {
                wide = (get() & 1) != 0;
                end = nextContinue(position);
            }
            int room = (end - position) / (wide ? 2 : 1);
            int take = Math.min(count - text.length(), Math.max(room, 1));
            check(take * (wide ? 2 : 1));
            if (wide)
            {
                text.append(new String(body, position, take * 2, StandardCharsets.UTF_16LE));
                position += take * 2;
            }
            else
            {
                text.append(new String(body, position, take, StandardCharsets.ISO_8859_1));
                position += take;
            }
        }
        return text.toString();
    }

    private int nextContinue(int from)
    {
        for (int start : continueStarts)
        {
            if (start >= from)
            {
                return start;
            }
        }
        return length;
    }

    /** A unicode string with a 16 bit character count. */
    public String getString() throws IOException
    {
        return readString();
    }

    /** An item index: a signed 16 bit value. */
    public int readExcelShortOrSXIntWithMinMaxValues() throws IOException
    {
        return getShort();
    }

    public static void throwCorruptFile() throws CorruptFileException
    {
        throw new CorruptFileException();
    }

    /** The value of the low bits bits of value, read as a signed number. */
    public static int fixupSigned(int value, int bits)
    {
        int shift = 32 - bits;
        return (value << shift) >> shift;
    }

    private void check(int count) throws IOException
    {
        if (position < 0 || position + count > length)
        {
            throw new IOException("record " + recordType + " is too short");
        }
    }

    public static int word(byte[] data, int offset)
    {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }
}
