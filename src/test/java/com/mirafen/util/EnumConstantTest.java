/*
 * unescapeString turns well-formed _xHHHH_ escapes into their character and leaves malformed or
 * unterminated ones as written. Null passes through as null.
 */
package com.mirafen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class EnumConstantTest
{
    @Test
    void unescapesTheHexEscapesOfXlsxTextOnly()
    {
        assertEquals("0.00\r\"kg\"", EnumConstant.unescapeString("0.00_x000D_\"kg\""));
        assertEquals("a_b", EnumConstant.unescapeString("a_x005F_b"));
        assertEquals("_x00ZZ_ and _x41", EnumConstant.unescapeString("_x00ZZ_ and _x41"));
        assertNull(EnumConstant.unescapeString(null));
    }
}
