package com.mirafen.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A date and time split into its parts, and the serial number of the same moment: whole days
 * since 1899-12-30 in the 1900 date system, which counts the non-existent 1900-02-29 as day 60,
 * plus the time as a fraction of a day.
 */
public class DateTimeParts {
    /** numberToDateTime flags: which parts to fill. */
    public static final int DATE = 1;
    public static final int TIME = 2;

    /** The serial number of 9999-12-31, the last valid date. */
    private static final double MAX_SERIAL = 2958466;
    private static final long BASE_DAY = LocalDate.of(1899, 12, 30).toEpochDay();

    private static final Pattern DATE_PATTERN = Pattern.compile("(\\d{1,4})([-/.])(\\d{1,2})\\2(\\d{1,4})");
    private static final Pattern TIME_PATTERN = Pattern.compile(
            "(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?\\s*(?i:(AM|PM|A|P))?");

    public int m_nYear = 1899;
    public int m_nMonth = 12;
    public int m_nDay = 30;
    public int m_nHour;
    public int m_nMinute;
    public int m_nSecond;
    public double m_nNumber;

    public DateTimeParts() {
    }

    public DateTimeParts(double number) {
        m_nNumber = number;
        numberToDateTime(DATE | TIME);
    }

    public static boolean isLeapYear(int year) {
        return year % 4 == 0 && (year % 100 != 0 || year % 400 == 0 || year == 1900);
    }

    /**
     * Whether d is the serial number of a date from 1900-01-01 to 9999-12-31.
     */
    public static boolean isValidDate(double d) {
        return d >= 0 && d < MAX_SERIAL;
    }

    // ---- number to parts ----

    /**
     * Fills the parts that flags name (DATE, TIME; 0 for both) from m_nNumber.
     */
    public void numberToDateTime(int flags) {
        if (flags == 0)
            flags = DATE | TIME;
        double number = m_nNumber;
        // seconds are rounded, so 0.99999999 of a day is the next day's midnight
        long seconds = Math.round(number * 86400);
        long day = Math.floorDiv(seconds, 86400);
        long time = seconds - day * 86400;
        if ((flags & DATE) != 0) {
            if (day == 60) {
                m_nYear = 1900;
                m_nMonth = 2;
                m_nDay = 29;
            } else {
                LocalDate date = LocalDate.ofEpochDay(BASE_DAY + day + (day > 0 && day < 60 ? 1 : 0));
                m_nYear = date.getYear();
                m_nMonth = date.getMonthValue();
                m_nDay = date.getDayOfMonth();
            }
        }
        if ((flags & TIME) != 0) {
            m_nHour = (int) (time / 3600);
            m_nMinute = (int) (time / 60 % 60);
            m_nSecond = (int) (time % 60);
        }
    }

    public void numberToDateTime(double number, int flags) {
        m_nNumber = number;
        numberToDateTime(flags);
    }

    public void numberToDateTime(Object localeInfo, double number, int flags) {
        m_nNumber = number;
        numberToDateTime(flags);
    }

    // ---- parts to number ----

    /**
     * Sets m_nNumber to the date part's serial; false when the parts are no valid date.
     */
    public boolean dateToNumber() {
        if (m_nYear == 1900 && m_nMonth == 2 && m_nDay == 29) {
            m_nNumber = 60;
            return true;
        }
        if (m_nMonth < 1 || m_nMonth > 12 || m_nDay < 1 || m_nDay > LocalDate.of(m_nYear, m_nMonth, 1).lengthOfMonth())
            return false;
        long day = LocalDate.of(m_nYear, m_nMonth, m_nDay).toEpochDay() - BASE_DAY;
        if (day > 0 && day < 61)
            day--;
        m_nNumber = day;
        return day > 0 && isValidDate(day) || day == 0 && m_nYear == 1899 && m_nDay == 30;
    }

    /**
     * Sets m_nNumber to the time part as a fraction of a day, with or without the seconds; false
     * when the parts are no valid time.
     */
    public boolean timeToNumber(boolean withSeconds) {
        if (m_nHour < 0 || m_nHour > 23 || m_nMinute < 0 || m_nMinute > 59 || m_nSecond < 0 || m_nSecond > 59)
            return false;
        m_nNumber = (m_nHour * 3600 + m_nMinute * 60 + (withSeconds ? m_nSecond : 0)) / 86400.0;
        return true;
    }

    /**
     * Sets m_nNumber to the serial of date and time together.
     */
    public boolean dateTimeToNumber() {
        if (!timeToNumber(true))
            return false;
        double time = m_nNumber;
        if (!dateToNumber())
            return false;
        m_nNumber += time;
        return true;
    }

    // ---- current moment ----

    public void getDate(Object group) {
        LocalDate today = LocalDate.now();
        m_nYear = today.getYear();
        m_nMonth = today.getMonthValue();
        m_nDay = today.getDayOfMonth();
    }

    public void getTime(Object group) {
        LocalDateTime now = LocalDateTime.now();
        m_nHour = now.getHour();
        m_nMinute = now.getMinute();
        m_nSecond = now.getSecond();
    }

    // ---- text to parts ----

    /**
     * Reads the rest of the parser's text as a date, a time, or a date followed by a time: dates
     * as y-m-d (four-digit year first), d.m.y or m/d/y, two-digit years meaning 1930 to 2029;
     * times as h:mm or h:mm:ss with an optional AM or PM. A missing date is 1899-12-30, a missing
     * time midnight. False, with the parts unchanged, when the text is neither.
     */
    public boolean stringToDateTime(Object group, StringParser parser, Object format) {
        String text = parser.getString(parser.getNrCharsLeft()).trim();
        int[] parts = {1899, 12, 30, 0, 0, 0};
        int pos = 0;
        Matcher date = DATE_PATTERN.matcher(text);
        boolean hasDate = date.lookingAt();
        if (hasDate) {
            int a = Integer.parseInt(date.group(1)), b = Integer.parseInt(date.group(3)), c = Integer.parseInt(date.group(4));
            if (date.group(1).length() > 2) {
                parts[0] = a; parts[1] = b; parts[2] = c;
            } else if (date.group(2).equals(".")) {
                parts[0] = c; parts[1] = b; parts[2] = a;
            } else {
                parts[0] = c; parts[1] = a; parts[2] = b;
            }
            if (parts[0] < 100)
                parts[0] += parts[0] < 30 ? 2000 : 1900;
            pos = date.end();
        }
        String rest = text.substring(pos).trim();
        if (!rest.isEmpty()) {
            Matcher time = TIME_PATTERN.matcher(rest);
            if (!time.matches())
                return false;
            parts[3] = Integer.parseInt(time.group(1));
            parts[4] = Integer.parseInt(time.group(2));
            parts[5] = time.group(3) != null ? Integer.parseInt(time.group(3)) : 0;
            String half = time.group(4);
            if (half != null) {
                if (parts[3] < 1 || parts[3] > 12)
                    return false;
                parts[3] = parts[3] % 12 + (Character.toUpperCase(half.charAt(0)) == 'P' ? 12 : 0);
            }
        } else if (!hasDate) {
            return false;
        }
        DateTimeParts check = new DateTimeParts();
        check.set(parts);
        if (!check.dateTimeToNumber())
            return false;
        set(parts);
        m_nNumber = check.m_nNumber;
        return true;
    }

    public boolean stringToDateTime(Object group, StringParser parser, Object format, ExtendedLocaleInfo localeInfo) {
        return stringToDateTime(group, parser, format);
    }

    private void set(int[] parts) {
        m_nYear = parts[0];
        m_nMonth = parts[1];
        m_nDay = parts[2];
        m_nHour = parts[3];
        m_nMinute = parts[4];
        m_nSecond = parts[5];
    }
}
