/*
 * Holds the settings of a date axis. Each unit and limit is a value paired with an auto flag.
 * Setting the value clears its flag, while setAuto* changes only the flag and leaves the last
 * value stored, so turning automatic off again brings that value back. The checked
 * unit-and-interval setters validate the pair with ChartLimits before storing both halves. copy
 * reproduces every field, the flags included.
 */
package chart;

import com.mirafen.CellException;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.Errors;
import com.mirafen.util.UndoContext;

/**
 * The scale of a date axis: its base time unit, the major and minor units (an interval of a
 * time unit), its limits, and the label offset. A unit or limit that is set is no longer
 * automatic.
 */
public class TimeScale extends AxisScale
{
    /**
     * -1 stands for the default distance.
     */
    private int offset = -1;
    private short baseUnit;
    private boolean autoBaseUnit = true;
    /**
     * The major unit is a time-unit type and an interval counted in that type. One flag covers
     * both, so setting either one makes the major unit fixed.
     */
    private short majorUnitType;
    private int majorUnitInterval = 1;
    private boolean autoMajorUnit = true;
    /**
     * Same pairing as the major unit, with its own flag.
     */
    private short minorUnitType;
    private int minorUnitInterval = 1;
    private boolean autoMinorUnit = true;
    /**
     * Read as a fixed limit only while autoMaximum is false; the value stays stored while it is
     * true.
     */
    private double maximum;
    private boolean autoMaximum = true;
    private double minimum;
    private boolean autoMinimum = true;

    public TimeScale()
    {
        super(DATE);
    }

    /** Leaves the fields unset; copy() fills them. */
    protected TimeScale(TimeScale other, UndoContext context)
    {
        super(other, context);
    }

    /**
     * The auto flags are copied along with the values, so the copy is fixed or automatic exactly
     * where the source is.
     */
    public void copy(ArrayValue value, UndoContext context)
    {
        TimeScale other = (TimeScale) value;
        offset = other.offset;
        baseUnit = other.baseUnit;
        autoBaseUnit = other.autoBaseUnit;
        majorUnitType = other.majorUnitType;
        majorUnitInterval = other.majorUnitInterval;
        autoMajorUnit = other.autoMajorUnit;
        minorUnitType = other.minorUnitType;
        minorUnitInterval = other.minorUnitInterval;
        autoMinorUnit = other.autoMinorUnit;
        maximum = other.maximum;
        autoMaximum = other.autoMaximum;
        minimum = other.minimum;
        autoMinimum = other.autoMinimum;
        super.copy(value, context);
    }

    /** The distance of the labels from the axis, or -1 for the default. */
    public int getOffset()
    {
        return offset;
    }

    public void setOffset(int offset)
    {
        this.offset = offset;
    }

    public short getBaseUnit()
    {
        return baseUnit;
    }

    public void setBaseUnit(short unit)
    {
        baseUnit = unit;
        autoBaseUnit = false;
    }

    public boolean isAutoBaseUnit()
    {
        return autoBaseUnit;
    }

    public short getMajorUnitType()
    {
        return majorUnitType;
    }

    public void setMajorUnit(short unit)
    {
        majorUnitType = unit;
        autoMajorUnit = false;
    }

    public int getMajorUnitInterval()
    {
        return majorUnitInterval;
    }

    public void setMajorUnitInterval(int interval)
    {
        // Setting just the interval also makes the major unit fixed, keeping whatever type it had.
        majorUnitInterval = interval;
        autoMajorUnit = false;
    }

    public boolean isAutoMajorUnit()
    {
        return autoMajorUnit;
    }

    public short getMinorUnitType()
    {
        return minorUnitType;
    }

    public void setMinorUnit(short unit)
    {
        minorUnitType = unit;
        autoMinorUnit = false;
    }

    public int getMinorUnitInterval()
    {
        return minorUnitInterval;
    }

    public void setMinorUnitInterval(int interval)
    {
        minorUnitInterval = interval;
        autoMinorUnit = false;
    }

    public boolean isAutoMinorUnit()
    {
        return autoMinorUnit;
    }

    public double getMaximum() throws CellException
    {
        return maximum;
    }

    public void setMaximum(double maximum)
    {
        this.maximum = maximum;
        autoMaximum = false;
    }

    public boolean isAutoMaximum()
    {
        return autoMaximum;
    }

    public void setAutoMaximum(boolean auto)
    {
        // Only the flag changes; the stored maximum is kept.
        autoMaximum = auto;
    }

    public double getMinimum() throws CellException
    {
        return minimum;
    }

    public void setMinimum(double minimum)
    {
        this.minimum = minimum;
        autoMinimum = false;
    }

    public boolean isAutoMinimum()
    {
        return autoMinimum;
    }

    public void setAutoMinimum(boolean auto)
    {
        autoMinimum = auto;
    }

    /** The major unit: a number of time units, the limits of ChartLimits. */
    public void setMajorUnitAndInterval(short unit, int interval) throws CellException
    {
        // The pair is checked together before either field is set.
        if (!ChartLimits.checkTimeUnitAndInterval(unit, interval))
            Errors.throwBadArgument();
        setMajorUnit(unit);
        setMajorUnitInterval(interval);
    }

    public void setMinorUnitAndInterval(short unit, int interval) throws CellException
    {
        if (!ChartLimits.checkTimeUnitAndInterval(unit, interval))
            Errors.throwBadArgument();
        setMinorUnit(unit);
        setMinorUnitInterval(interval);
    }

    /** The major unit as a count of the major time unit. */
    public double getMajorUnit()
    {
        // This is the bare interval, not converted by its type: 3 months gives 3.
        return majorUnitInterval;
    }

    public double getMinorUnit()
    {
        return minorUnitInterval;
    }

    public void setAutoMajorUnit(boolean auto)
    {
        autoMajorUnit = auto;
    }

    public void setAutoMinorUnit(boolean auto)
    {
        autoMinorUnit = auto;
    }

    public void setMinAndMax(double min, double max)
    {
        // Both limits become fixed, the minimum set first.
        setMinimum(min);
        setMaximum(max);
    }
}
