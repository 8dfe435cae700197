package com.mirafen.util;

/**
 * Tests on serial date-time numbers (days since 1899-12-30 plus the time as a fraction of a day).
 */
public class DateTimeUtil {

    /**
     * Whether the number has a date worth showing: a whole day part from 1900-01-01 to
     * 9999-12-31.
     */
    public static boolean hasDisplayableDateComponent(double serial) {
        return serial >= 1 && DateTimeParts.isValidDate(serial);
    }

    /**
     * Whether the number has a time of day, a fraction that is not 0 to the second, on a valid
     * date or on day 0.
     */
    public static boolean hasValidTimeComponent(double serial) {
        if (serial < 0 || !DateTimeParts.isValidDate(serial))
            return false;
        long seconds = Math.round((serial - Math.floor(serial)) * 86400);
        return seconds % 86400 != 0;
    }
}
