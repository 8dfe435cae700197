package com.mirafen.spreadsheet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import com.mirafen.util.CharBuffer;

/**
 * Writes the records of a binary (BIFF8) workbook stream: start begins a record of a type, the
 * put... methods add little-endian values to its body and write sends it, as a record of at most
 * 8224 bytes followed by CONTINUE records for the rest.
 */
public class BinaryWriter
{
    /** The most bytes one record body holds. */
    static final int MAX_RECORD = 8224;

    private final OutputStream out;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private int recordType;
    private String prepared = "";
    /** The tokens that prepareFormula kept for writeFormula. */
    private byte[] preparedFormula = new byte[0];
    /** Where the characters of each string of the record lie: start, end, and 1 when wide. */
    private final java.util.List<int[]> strings = new java.util.ArrayList<int[]>();

    public BinaryWriter(OutputStream out)
    {
        this.out = out;
    }

    /** Begins a record of the given type. */
    public void start(int type)
    {
        recordType = type;
        body.reset();
        strings.clear();
    }

    public void put(byte value)
    {
        body.write(value);
    }

    public void putShort(short value)
    {
        body.write(value & 0xFF);
        body.write((value >> 8) & 0xFF);
    }

    public void putInt(int value)
    {
        putShort((short) value);
        putShort((short) (value >> 16));
    }

    public void putDouble(double value)
    {
        long bits = Double.doubleToLongBits(value);
        putInt((int) bits);
        putInt((int) (bits >> 32));
    }

    public void putZeros(int count)
    {
        for (int i = 0; i < count; i++)
        {
            body.write(0);
        }
    }

    /** Forgets the prepared string. */
    public void clearPrepareString()
    {
        prepared = "";
    }

    /** Keeps a string for writeString; returns its character count. */
    public int prepareString(CharBuffer text)
    {
        return prepareString(text == null ? "" : text.toString());
    }

    public int prepareString(String text)
    {
        prepared = text == null ? "" : text;
        return prepared.length();
    }

    /**
     * Adds the prepared string: an option byte, 1 when the characters need 16 bits, and the
     * characters.
     */
    public void writeString()
    {
        boolean wide = false;
        for (int i = 0; i < prepared.length(); i++)
        {
            if (prepared.charAt(i) > 0xFF)
            {
                wide = true;
                break;
            }
        }
        body.write(wide ? 1 : 0);
        byte[] chars = prepared.getBytes(wide ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
        strings.add(new int[] {body.size(), body.size() + chars.length, wide ? 1 : 0});
        body.write(chars, 0, chars.length);
    }

    /** Adds a string with its 16 bit character count. */
    public void putString(String text)
    {
        putShort((short) prepareString(text));
        writeString();
    }

    /** Adds a string with its 16 bit character count (the form the record writers call). */
    public void writeString(String text)
    {
        putString(text);
    }

    /**
     * Keeps the tokens of a formula for writeFormula, in the file form that its tokens write;
     * returns their byte count, 0 for no formula. The cell is that of the formula's relative
     * references, which the tokens keep as they are.
     */
    public int prepareFormula(com.mirafen.ss.Formula formula, int row, int col, int flags)
    {
        app.formula.BiffWriter tokens = new app.formula.BiffWriter(true);
        if (formula instanceof app.formula.BookReference)
        {
            for (app.formula.Token t = ((app.formula.BookReference) formula).m_firstToken; t != null; t = t.m_next)
            {
                t.write(tokens);
            }
        }
        preparedFormula = tokens.toByteArray();
        return preparedFormula.length;
    }

    /** Adds the tokens that prepareFormula kept. */
    public void writeFormula()
    {
        body.write(preparedFormula, 0, preparedFormula.length);
    }

    /** Adds a row number of a cell area. */
    public void writeRow(int row)
    {
        putShort((short) row);
    }

    /** Adds a column number of a cell area (16 bits in BIFF8). */
    public void writeCol(int col)
    {
        putShort((short) col);
    }

    /**
     * Sends the current record. Where a CONTINUE record starts inside the characters of a string,
     * it begins with the string's option byte, and a wide character is not cut in two.
     */
    public void write() throws IOException
    {
        byte[] data = body.toByteArray();
        int type = recordType;
        int offset = 0;
        int flag = -1;
        do
        {
            int len = Math.min(MAX_RECORD - (flag >= 0 ? 1 : 0), data.length - offset);
            int end = offset + len;
            int nextFlag = -1;
            for (int[] string : strings)
            {
                if (end < data.length && string[0] < end && end < string[1])
                {
                    if (string[2] == 1 && (end - string[0]) % 2 != 0)
                    {
                        end--;
                        len--;
                    }
                    nextFlag = string[2];
                    break;
                }
            }
            header(type, len + (flag >= 0 ? 1 : 0));
            if (flag >= 0)
            {
                out.write(flag);
            }
            out.write(data, offset, len);
            offset = end;
            flag = nextFlag;
            type = com.mirafen.ss.RecordReader.CONTINUE;
        }
        while (offset < data.length);
        body.reset();
        strings.clear();
    }

    private void header(int type, int len) throws IOException
    {
        out.write(type & 0xFF);
        out.write((type >> 8) & 0xFF);
        out.write(len & 0xFF);
        out.write((len >> 8) & 0xFF);
    }
}
