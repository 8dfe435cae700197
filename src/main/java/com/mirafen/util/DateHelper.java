package com.mirafen.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

/**
 * A date and time, under the name that the pivot cache and the page printer use.
 */
public class DateHelper extends DateTime
{
    /** Day 0 of the serial numbers of dates. */
    private static final LocalDate EPOCH = LocalDate.of(1899, 12, 30);

    public DateHelper()
    {
    }

    public DateHelper(double number)
    {
        super(number);
    }

    /**
     * The local date and time now as a serial number: whole days since 1899-12-30, with the time
     * of day as the fraction.
     */
    public static double getCurrentExcelTime()
    {
        LocalDateTime now = LocalDateTime.now();
        long days = ChronoUnit.DAYS.between(EPOCH, now.toLocalDate());
        return days + now.toLocalTime().toNanoOfDay() / 86400e9;
    }
}
