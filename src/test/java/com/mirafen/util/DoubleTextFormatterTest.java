/*
 * Checks the general number format that appendDoubleToBuf writes with '.' as decimal separator. It
 * shows no trailing zeros, small fractions in full decimal and very large values in E+ notation.
 */
package com.mirafen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DoubleTextFormatterTest
{
    private static String general(double d)
    {
        CharBuffer buf = new CharBuffer();
        new DoubleTextFormatter().appendDoubleToBuf(d, buf, '.');
        return buf.toString();
    }

    @Test
    void writesNumbersInTheGeneralFormat()
    {
        assertEquals("1234.5", general(1234.5));
        assertEquals("-0.25", general(-0.25));
        assertEquals("0.000123", general(0.000123));
        assertEquals("100", general(100));
        assertEquals("1E+21", general(1e21));
        // 0.1 has no exact binary form, yet it is written as 0.1 rather than a longer expansion.
        assertEquals("0.1", general(0.1));
    }
}
