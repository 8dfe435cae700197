/*
 * Checks three GroupStringParser readers: error tokens read into a DS, a double read from its 13
 * base32 digits, and clipping spaces versus clipping all white space. Each refusal leaves the
 * cursor where it was.
 */
package com.mirafen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GroupStringParserTest
{
    @Test
    void readsErrorTokensEncodedNumbersAndWhiteSpace()
    {
        GroupStringParser parser = new GroupStringParser((CellGroup) null);
        DS value = new DS();

        // The lower-case #div/0! still reads as an error, and the cursor stops before '+'.
        parser.init("#div/0!+1");
        assertTrue(value.getErrorToken(parser));
        assertTrue(value.isError());
        assertEquals(2, value.getError());
        assertEquals('+', parser.getNextCharWithoutAdvance());

        // Without the closing '!' the token is refused, and m_nNext stays at 0.
        parser.init("#REF");
        assertFalse(value.getErrorToken(parser));
        assertEquals(0, parser.m_nNext);

        // 1.5 as the 13 base32 digits of its 64 bits; a short run is refused and the cursor stays.
        parser.init("3vu0000000000;");
        assertTrue(parser.clipBase32EncodedDouble());
        assertEquals(1.5, parser.m_nDouble);
        assertEquals(';', parser.getNextCharWithoutAdvance());
        parser.init("3VU00");
        assertFalse(parser.clipBase32EncodedDouble());
        assertEquals(0, parser.m_nNext);

        // Spaces alone stop at the tab; white space takes tabs too.
        parser.init(" \t x");
        assertTrue(parser.clipSpaces());
        assertTrue(parser.isWhiteSpaceAtOffset(0));
        // The first clipSpaces took the leading space and stopped at the tab, so a second call
        // finds nothing to clip.
        assertFalse(parser.clipSpaces());
        assertTrue(parser.clipWhiteSpace());
        assertEquals('x', parser.getNextCharWithoutAdvance());
    }
}
