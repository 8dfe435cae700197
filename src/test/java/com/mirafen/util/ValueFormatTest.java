/*
 * Parses number-format strings into ValueFormat and checks the text written for numbers, text and
 * dates. Cases include grouping, percent, scientific, fractions, scaling by a trailing comma,
 * coloured and conditional sections, the text section, a fixed denominator and elapsed hours. Each
 * check parses, formats into a FormatOutput, then reads it with toString.
 */
package com.mirafen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ValueFormatTest
{
    private static ValueFormat parse(String format)
    {
        StringParser parser = new StringParser((CellGroup) null);
        parser.init(format);
        ValueFormat vf = new ValueFormat();
        // If parsing is refused, the test fails with the format text as its message.
        assertTrue(vf.parse(null, parser, null, null), format);
        return vf;
    }

    private static String show(ValueFormat vf, CellValue cv)
    {
        FormatOutput out = new FormatOutput();
        vf.format(null, cv, out);
        return out.toString();
    }

    private static String show(String format, double number)
    {
        CellValue cv = new CellValue();
        cv.setValue(number);
        return show(parse(format), cv);
    }

    @Test
    void formatsNumbersBySectionAndCondition()
    {
        assertEquals("1,234,567", show("#,##0", 1234567));
        assertEquals("-1,234.50", show("#,##0.00", -1234.5));
        // 0.256 times 100 is 25.6, which rounds to 26.
        assertEquals("26%", show("0%", 0.256));
        assertEquals("1.23E+04", show("0.00E+00", 12345));
        // 3.5 splits into the whole number 3 and the fraction 1/2 with a one-digit denominator.
        assertEquals("3 1/2", show("# ?/?", 3.5));
        // The trailing comma divides by 1000, so 1234567 becomes 1234.567, rounded to 1,235.
        assertEquals("1,235", show("#,##0,", 1234567));

        // The second section takes negative numbers without their sign, in its color.
        ValueFormat money = parse("#,##0.00;[Red](#,##0.00)");
        CellValue cv = new CellValue();
        cv.setValue(-5);
        FormatOutput out = new FormatOutput();
        money.format(null, cv, out);
        assertEquals("(5.00)", out.toString());
        assertTrue(out.m_bIsColorIndex);
        assertTrue(money.isColor());
        // isParens reports the parentheses of the negative section.
        assertTrue(money.isParens());

        // Conditions pick the section; the rest fall to the next one.
        assertEquals("150", show("[>=100]0;0.0", 150));
        // 5 fails [>=100] and falls to the second section, 0.0.
        assertEquals("5.0", show("[>=100]0;0.0", 5));

        // Text goes to the text section; a number format leaves it as it is.
        CellValue text = new CellValue();
        text.setValue("abc");
        // With four sections, the fourth takes the text and wraps abc, put in place of @, in its
        // quoted literals.
        assertEquals("<abc>", show(parse("0;-0;0;\"<\"@\">\""), text));
        assertEquals("abc", show(parse("0.00"), text));

        StringParser bad = new StringParser((CellGroup) null);
        bad.init("0;0;0;0;0");
        // A format with five sections is refused.
        assertFalse(new ValueFormat().parse(null, bad, new int[1], null));
    }

    /** A fixed denominator may hold zeros, as in tenths and hundredths. */
    @Test
    void aFixedDenominatorWithZerosIsKept()
    {
        // 2.5 is written over 10 as 2 5/10, not reduced to 1/2.
        assertEquals("2 5/10", show("# ?/10", 2.5));
    }

    @Test
    void formatsDatesAndTimesFromSerialNumbers()
    {
        assertEquals("3/15/23", show("m/d/yy", 45000));
        // The .5 fraction has no effect on a format that shows only the date.
        assertEquals("March 15, 2023", show("mmmm d, yyyy", 45000.5));
        assertEquals("Wednesday", show("dddd", 45000));
        // 0.75 of a day is 18:00, shown as 6:00 PM.
        assertEquals("6:00 PM", show("h:mm AM/PM", 0.75));
        // [h] lets hours run past 24, so 1.5 days is 36 hours.
        assertEquals("36:00", show("[h]:mm", 1.5));
        // 0.0001 of a day is 86400 times 0.0001, which is 8.64 seconds.
        assertEquals("00:08.64", show("mm:ss.00", 0.0001));
        assertTrue(parse("m/d/yy").isDate());
        assertTrue(parse("h:mm").isTime());
    }
}
