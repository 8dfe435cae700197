/*
 * Holds a date-time cache value as one packed long: second, minute, hour and day fill the low four
 * bytes, month sits in bits 32 to 47 and year above it. The packed long is the lookup key and the
 * sort order, and for numeric use it becomes a day-count serial with the time of day as a
 * fraction. Static helpers pack parts, read single fields back, build a Calendar, and turn a
 * serial back into parts or month/day/year text.
 */
package pivot;

import com.mirafen.util.CellGroup;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.Copyable;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.DateTimeParts;

import java.util.Calendar;

public class DateTimeValue extends CacheValue
{
    /**
     * Year is in the highest bits and second in the lowest, so comparing two packed longs orders
     * them by date and then by time, as long as each field stays within its slot.
     */
    private transient long packed;
    // days before month, not taking leap years into consideration
    private static final short[] DAYS_BEFORE_MONTH = new short[] {
        0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365
    };

    /**
     * Creates new DateTimeValue
     */
    DateTimeValue(int year, int month, int day, int hour,
                  int minute, int second)
    {
        // The four low fields are summed as ints; the month and year pair is widened to long
        // before the shift by 32, so it lands in the upper half.
        packed = second + (minute << 8)
               + (hour << 16) + (day << 24)
               + ((long)(month + (year << 16)) << 32);
    }

    public Copyable sharedNewInstance(ComputeContext pvt)
    {
        // Unpacks each field with the same shifts and masks and repacks them, so the new instance
        // holds an equal packed value.
        return new DateTimeValue(
            (int)(packed >> 32 + 16 & 0xFFFF),
            (int)(packed >> 32 & 0xFFFF),
            (int)packed >> 24 & 0xFF,
            (int)packed >> 16 & 0xFF,
            (int)packed >> 8 & 0xFF,
            (int)packed & 0xFF);
    }

    protected static Object packValue(int year, int month, int day, int hour,
                  int minute, int second)
    {
        // Same layout as the constructor, boxed so it can be matched against the key that getKey
        // returns.
        return new Long(second + (minute << 8)
               + (hour << 16) + (day << 24)
               + ((long)(month + (year << 16)) << 32));
    }

    protected Object getKey()
    {
        return new Long(packed);
    }

    /**
     * Any other kind of source counts as smaller than a date, giving 1.
     */
    public int compare(CopySource srcAc)
    {
        if (!(srcAc instanceof DateTimeValue))
            return 1;
        DateTimeValue src = (DateTimeValue)srcAc;
        long cmp = packed - src.packed;
        return (cmp != 0) ? ((cmp > 0) ? 1 : -1) : 0;
    }

    @Override
    protected boolean isNumeric()
    {
        return true;
    }

    @Override
    protected double getDoubleValue()
    {
        return toSerial(packed);
    }

    protected static long packDateTime(CellGroup eval, double number)
    {
        DateTimeParts nd = new DateTimeParts(number);
        nd.numberToDateTime(eval.getBasicLocaleInfo(), number, 3);
        // Packs the parts filled in by DateTimeParts into the same layout the constructor uses.
        return nd.m_nSecond + (nd.m_nMinute << 8)
               + (nd.m_nHour << 16) + (nd.m_nDay << 24)
               + ((long)(nd.m_nMonth + (nd.m_nYear << 16)) << 32);
    }

    // serial day number counted from 1900, the time of day as fraction
    protected static double toSerial(long packed)
    {
        if(packed == 0)
            return 0;
        int year = (int)(packed >> 32 + 16 & 0xFFFF);
        int month = (int)(packed >> 32 & 0xFFFF);
        // Worked example for year 2000, month 3, day 1, 12:00:00: 36500 + 103/4 = 25 + 0 + 59 + 1
        // for the leap day + day 1 + 43200/86400 = 0.5 gives 36586.5. For year 2101 the century
        // term subtracts (100/100 - 100/400) = 1.
        return 365*(year-1900) + (year-1897)/4 - (year <= 2001 ? 0 : ((year-2001)/100 - (year-2001)/400))
            + DAYS_BEFORE_MONTH[month-1] + (DateTimeParts.isLeapYear(year) && month > 2 ? 1 : 0)
            + ((int)packed >> 24 & 0xFF)
            + ((((int)packed >> 16 & 0xFF) * 60.0 + ((int)packed >> 8 & 0xFF)) * 60.0 + ((int)packed & 0xFF)) / 86400.0;
    }

    /**
     * Year, month, day, hour, minute and second of a serial date of the 1900 date system.
     */
    protected static int[] toParts(double serial)
    {
        // Floor keeps negative serials on the earlier day. The fraction is rounded to whole
        // seconds, and a round-up to 86400 rolls into the next day at 0 seconds: a fraction of
        // 0.999999 gives 86399.91, which rounds to 86400.
        long days = (long) Math.floor(serial);
        long seconds = Math.round((serial - days) * 86400.0);
        if (seconds >= 86400)
        {
            days++;
            seconds -= 86400;
        }
        // Days are counted from the epoch given here, so 36586.5 gives parts 2000, 3, 1 with 43200
        // seconds, which is 12, 0, 0.
        java.time.LocalDate date = java.time.LocalDate.of(1899, 12, 30).plusDays(days);
        return new int[] { date.getYear(), date.getMonthValue(), date.getDayOfMonth(),
                (int) (seconds / 3600), (int) (seconds / 60 % 60), (int) (seconds % 60) };
    }

    /**
     * A serial date as month/day/year.
     */
    protected static String toText(double serial)
    {
        int[] parts = toParts(serial);
        // Month and day are not zero-padded: parts 2000, 3, 1 read 3/1/2000.
        return parts[1] + "/" + parts[2] + "/" + parts[0];
    }

    //********************************************************************************
    //
    // Conversion functions
    //
    //********************************************************************************

    protected CharBuffer getValueAsCharBuffer(CellGroup eval)
    {
        return null;
    }

    protected long getPacked()
    {
        return packed;
    }

    protected void getValueInValue(CellValue value)
    {
        value.setValue(getDoubleValue());
    }

    //********************************************************************************
    //
    // Comparison
    //
    //********************************************************************************

    protected int getSortingPriority()
    {
        // Fixed rank for date values; NumberValue returns 1.
        return 5;
    }

    protected int compare(CellGroup eval, CacheValue other, boolean dateSmallerTextGreater, boolean caseSeneitivity)
    {
        DateTimeValue val2 = (DateTimeValue)other;
        // The two flags play no part here. The cast expects other to be a DateTimeValue, and the
        // order follows the packed long alone.
        return (packed != val2.packed) ? ((packed <= val2.packed) ? -1 : 1) : 0;
    }

    Calendar toCalendar()
    {
        return calendarOf(packed);
    }

    static Calendar calendarOf(final long PACKED)
    {
        Calendar rv = Calendar.getInstance();
        // Calendar months start at 0, hence the minus one; the other fields go in as stored.
        rv.set(yearOf(PACKED), monthOf(PACKED)-1, dayOf(PACKED), hourOf(PACKED), minuteOf(PACKED), secondOf(PACKED));
        return rv;
    }

    static short yearOf(final long PACKED)
    {
        // Masking 15 bits keeps the year non-negative when it is narrowed to short.
        return (short) ((PACKED  & (0x7FFFL << 48))  >> 48);
    }

    static short monthOf(final long PACKED)
    {
        return (short) ((PACKED  & (0xFFL << 32))  >> 32);
    }

    static short dayOf(final long PACKED)
    {
        return (short) ((PACKED  & (0xFFL << 24))  >> 24);
    }

    static short hourOf(final long PACKED)
    {
        return (short) ((PACKED  & (0xFFL << 16))  >> 16);
    }

    static short minuteOf(final long PACKED)
    {
        return (short) ((PACKED  & (0xFFL << 8))  >> 8);
    }

    static short secondOf(final long PACKED)
    {
        return (short) (PACKED  & 0xFFL);
    }

}
