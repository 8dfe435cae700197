/*
 * Checks the StringParser cursor. Clip methods read a value and move past it only on success. find
 * returns absolute indexes into the char array. restart goes back to the start of the window given
 * to init.
 */
package com.mirafen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StringParserTest
{
    private static StringParser parser(String text)
    {
        StringParser p = new StringParser((CellGroup) null);
        p.init(text);
        return p;
    }

    @Test
    void clipsNumbersAndMovesPastThem()
    {
        StringParser p = parser("-42x");
        assertTrue(p.clipInt());
        assertEquals(-42, p.m_nInt);
        // getNextChar returns 'x' and advances, which leaves the parser at its end.
        assertEquals('x', p.getNextChar());
        assertTrue(p.atEnd());

        p = parser("1.234,5;");
        // The first CharacterInfo acts as group separator and the second as decimal mark, which is
        // how 1.234,5 reads as 1234.5.
        assertTrue(p.clipDouble(new CharacterInfo('.'), new CharacterInfo(',')));
        assertEquals(1234.5, p.m_nDouble, 1e-9);
        assertEquals(';', p.getNextCharWithoutAdvance());

        p = parser("abc");
        assertFalse(p.clipInt());
        assertEquals(0, p.m_nNext);
        assertTrue(parser("FF").clipHex());
    }

    @Test
    void findsAndClipsFromTheCursorInAbsoluteIndexes()
    {
        char[] chars = "xx[Table1],y".toCharArray();
        StringParser p = parser("");
        // The window starts at index 2, yet indexes stay absolute, so ']' is found at 9 in the
        // whole array.
        p.init(chars, 2, chars.length);
        assertTrue(p.clipChar('['));
        int end = p.findChar((short) ']');
        assertEquals(9, end);
        assertEquals("Table1", p.getString(p.m_nNext, end - p.m_nNext));
        p.advanceTo(end + 1);
        assertTrue(p.clipChar((short) ','));
        // clipToken matches "Y" against 'y', so the comparison ignores case.
        assertTrue(p.clipToken("Y"));
        assertTrue(p.atEnd());
        p.restart();
        // toString shows the text from the window start at index 2, not the whole array.
        assertEquals("[Table1],y", p.toString());
    }
}
