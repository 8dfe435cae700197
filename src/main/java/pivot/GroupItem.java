package pivot;

import com.mirafen.util.CellGroup;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;

import java.text.DateFormatSymbols;

/**
 * A grouping of a date field by one date part: seconds, minutes, hours, days, months, quarters
 * or years, between a start and an end date. Values before the start and after the end fall into
 * two groups of their own. The fields grouped by the other parts of the same grouping follow as
 * members.
 */
public class GroupItem extends PivotFieldGroup
{
    /**
     * The flag of each date part, by the position of the part's title.
     */
    public static final int[] DATE_TYPE_FLAGS = { 1, 2, 4, 8, 16, 32, 64 };

    private final int dateType;

    /**
     * dateType counts the parts from 1 (seconds) to 7 (years).
     */
    protected GroupItem(CharBuffer name, int dateType)
    {
        super(name);
        this.dateType = dateType;
    }

    public Copyable sharedNewInstance(ComputeContext context)
    {
        return new GroupItem(getBuffer(), dateType);
    }

    public int getDateType()
    {
        return dateType;
    }

    public CacheField getNextField()
    {
        return getNextMember();
    }

    /**
     * The name of the group a serial date falls in.
     */
    protected String groupName(CellGroup group, double serial)
    {
        double start = getInitialValue();
        double end = getFinalValue();
        if (serial < Math.floor(start))
            return "<" + DateTimeValue.toText(start);
        if (serial >= Math.floor(end) + 1)
            return ">" + DateTimeValue.toText(end);
        int[] parts = DateTimeValue.toParts(serial);
        switch (dateType)
        {
            case 1:
                return ":" + two(parts[5]);
            case 2:
                return ":" + two(parts[4]);
            case 3:
                return two(parts[3]) + ":00";
            case 4:
                if (getIncrement() > 1)
                {
                    double first = Math.floor(start) + Math.floor((serial - Math.floor(start)) / getIncrement()) * getIncrement();
                    return DateTimeValue.toText(first) + " - " + DateTimeValue.toText(first + getIncrement() - 1);
                }
                return parts[2] + "-" + monthName(parts[1]);
            case 5:
                return monthName(parts[1]);
            case 6:
                return "Qtr" + ((parts[1] - 1) / 3 + 1);
            default:
                return Integer.toString(parts[0]);
        }
    }

    /**
     * Where the group of a serial date sorts: by the part, so January comes before February in
     * any year; the dates before the start first and those after the end last.
     */
    protected double sortKey(double serial)
    {
        if (serial < Math.floor(getInitialValue()))
            return Double.NEGATIVE_INFINITY;
        if (serial >= Math.floor(getFinalValue()) + 1)
            return Double.POSITIVE_INFINITY;
        int[] parts = DateTimeValue.toParts(serial);
        switch (dateType)
        {
            case 1:
                return parts[5];
            case 2:
                return parts[4];
            case 3:
                return parts[3];
            case 4:
                return getIncrement() > 1 ? serial : parts[1] * 32 + parts[2];
            case 5:
            case 6:
                return parts[1];
            default:
                return serial;
        }
    }

    private static String two(int n)
    {
        return n < 10 ? "0" + n : Integer.toString(n);
    }

    private static String monthName(int month)
    {
        return new DateFormatSymbols().getShortMonths()[month - 1];
    }
}
