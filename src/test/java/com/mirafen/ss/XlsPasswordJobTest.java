/*
 * Writes a small workbook to an .xls stream with an open password, then reads it back. The cell
 * text must not appear in the raw bytes. The same password must bring back the number, the text
 * and the formula result. A wrong password, or no password, must end in a CellException.
 */
package com.mirafen.ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mirafen.CellException;
import com.mirafen.View;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * An .xls workbook written with an open password is encrypted, opens with that password and is
 * refused with a wrong one or none.
 */
class XlsPasswordJobTest
{
    /**
     * Returns a View whose workbook is already initialised, ready to have cells set or a stream
     * read into it.
     */
    private static View newView() throws CellException
    {
        View view = new View();
        view.initWorkbook();
        return view;
    }

    @Test
    void passwordProtectedXlsOpensOnlyWithItsPassword() throws Exception
    {
        View view = newView();
        view.setNumber(0, 0, 42);
        view.setText(0, 1, "secret text");
        view.setFormula(1, 0, "A1*2");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The second argument is the open password that the written stream is protected with.
        view.write(out, "pw1");
        byte[] bytes = out.toByteArray();
        // ISO-8859-1 maps each byte to one char, so a plain Latin-1 copy of the text anywhere in
        // the stream would show up as a substring.
        assertFalse(new String(bytes, StandardCharsets.ISO_8859_1).contains("secret text"));

        View read = newView();
        read.read(new ByteArrayInputStream(bytes), "pw1");
        assertEquals(42, read.getNumber(0, 0));
        assertEquals("secret text", read.getText(0, 1));
        // The formula A1*2 is computed after the read, giving 84, twice the 42 set in the first
        // cell.
        assertEquals(84, read.getNumber(1, 0));
        // A wrong password and the one-argument read with no password both fail the same way.
        assertThrows(CellException.class, () -> newView().read(new ByteArrayInputStream(bytes), "wrong"));
        assertThrows(CellException.class, () -> newView().read(new ByteArrayInputStream(bytes)));
    }
}
