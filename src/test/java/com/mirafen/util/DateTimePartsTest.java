/*
 * Converts between spreadsheet serial numbers and date-time parts in the 1900 date system,
 * including its day 60 for 29 February 1900. It also reads dates and times from text through a
 * StringParser.
 */
package com.mirafen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DateTimePartsTest
{
    private static DateTimeParts parts(double serial)
    {
        return new DateTimeParts(serial);
    }

    @Test
    void serialNumbersFollowThe1900DateSystem()
    {
        // 1900-02-29 does not exist, yet the 1900 system counts it as day 60.
        assertEquals(1, parts(1).m_nDay);
        assertEquals(2, parts(60).m_nMonth);
        assertEquals(29, parts(60).m_nDay);
        assertEquals(3, parts(61).m_nMonth);
        assertEquals(1, parts(61).m_nDay);

        // The .75 fraction is three quarters of a day, hour 18. dateTimeToNumber rebuilds the same
        // serial from the parts and returns true.
        DateTimeParts p = parts(45000.75);
        assertEquals(2023, p.m_nYear);
        assertEquals(18, p.m_nHour);
        assertTrue(p.dateTimeToNumber());
        assertEquals(45000.75, p.m_nNumber, 1e-9);

        // 30 February is not a real day, so the rebuild from parts returns false.
        p.m_nMonth = 2;
        p.m_nDay = 30;
        assertFalse(p.dateTimeToNumber());
        assertFalse(DateTimeParts.isValidDate(2958466));
    }

    @Test
    void readsDatesAndTimesFromText()
    {
        DateTimeParts p = new DateTimeParts();
        StringParser parser = new StringParser((CellGroup) null);
        // A US month/day/year with 12-hour time and an ISO year-month-day form both give the
        // serial used above.
        parser.init("3/15/2023 6:00 PM");
        assertTrue(p.stringToDateTime(null, parser, null));
        assertEquals(45000.75, p.m_nNumber, 1e-9);

        parser.init("2023-03-15");
        assertTrue(p.stringToDateTime(null, parser, null));
        assertEquals(45000, p.m_nNumber, 1e-9);

        // A minute of 99 and plain words both fail to parse.
        parser.init("13:99");
        assertFalse(p.stringToDateTime(null, parser, null));
        parser.init("not a date");
        assertFalse(p.stringToDateTime(null, parser, null));
    }
}
