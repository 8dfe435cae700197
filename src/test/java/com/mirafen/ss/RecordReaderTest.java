package com.mirafen.ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;

import com.mirafen.spreadsheet.BinaryWriter;

import org.junit.jupiter.api.Test;

class RecordReaderTest
{
    /** A record longer than one BIFF record is split into CONTINUE records and read back whole. */
    @Test
    void longRecordReadsBackThroughContinue() throws Exception
    {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 5000; i++)
            text.append((char) ('a' + i % 26));
        text.append('\u20AC'); // a 16 bit character makes the string wide: 10002 bytes
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinaryWriter w = new BinaryWriter(out);
        w.start(0x0204);
        w.putShort((short) 7);
        w.putString(text.toString());
        w.write();
        w.start(0x000A);
        w.write();

        RecordReader r = new StreamRecordReader(out.toByteArray());
        assertEquals(0x0204, r.peekRecord());
        assertTrue(r.readRecord());
        assertEquals(0x0204, r.getRecordType());
        assertEquals(7, r.getShort());
        assertEquals(text.toString(), r.readString());
        assertTrue(r.readRecord());
        assertEquals(0x000A, r.getRecordType());
        assertFalse(r.readRecord());
    }

    /** RK numbers: an integer, a double's upper bits, each divided by 100 when bit 0 is set. */
    @Test
    void rkNumbers() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinaryWriter w = new BinaryWriter(out);
        w.start(0x027E);
        w.putInt((1234 << 2) | 2);
        w.putInt((1234 << 2) | 3);
        w.putInt((int) (Double.doubleToLongBits(1.5) >>> 32));
        w.write();
        RecordReader r = new StreamRecordReader(out.toByteArray());
        r.readRecord();
        assertEquals(1234.0, r.getRK());
        assertEquals(12.34, r.getRK(), 1e-12);
        assertEquals(1.5, r.getRK());
    }
}
