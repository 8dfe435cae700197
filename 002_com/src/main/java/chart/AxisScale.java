package chart;

import com.mirafen.CellException;
import com.mirafen.util.Errors;

/**
 * The scale of an axis: its kind (0 category, 1 value, 2 date, 3 series), its direction, and
 * where the crossing axis crosses it (automatically at zero, at the maximum, at the minimum, or
 * at a given value).
 */
public class AxisScale
{
    public static final short CATEGORY = 0;
    public static final short VALUE = 1;
    public static final short DATE = 2;
    public static final short SERIES = 3;

    private final short type;
    private boolean reverseOrder;
    private double intersection;
    public boolean m_bCrossMax;
    public boolean m_bCrossMin;
    public boolean m_bAutoIntersection;

    protected AxisScale(short type)
    {
        this.type = type;
    }

    public short getType()
    {
        return type;
    }

    public boolean isReverseOrder()
    {
        return reverseOrder;
    }

    public void setReverseOrder(boolean reverse)
    {
        reverseOrder = reverse;
    }

    public boolean isCrossMax()
    {
        return m_bCrossMax;
    }

    /** The value at which the crossing axis crosses this one. */
    public double getIntersection()
    {
        return intersection;
    }

    /** The crossing axis crosses at that value, no longer at zero, the maximum or the minimum. */
    public void setCrossesAt(double value)
    {
        intersection = value;
        m_bCrossMax = false;
        m_bCrossMin = false;
        m_bAutoIntersection = false;
    }

    /**
     * The crossing axis crosses at that value; floating, it crosses where the chart puts it
     * automatically, and the value is kept for when it stops floating.
     */
    public void setIntersection(double value, boolean floating)
    {
        intersection = value;
        m_bCrossMax = false;
        m_bCrossMin = false;
        m_bAutoIntersection = floating;
    }

    // The units, limits and kind of a scale, as the chart API sets them. A scale of a kind that
    // doesn't have the property refuses the call; the scales that have it override these.

    public double getMajorUnit() throws CellException
    {
        Errors.throwInvalidSelection();
        return 0;
    }

    public double getMinorUnit() throws CellException
    {
        Errors.throwInvalidSelection();
        return 0;
    }

    public void setMajorUnit(double unit) throws CellException
    {
        Errors.throwInvalidSelection();
    }

    public void setMinorUnit(double unit) throws CellException
    {
        Errors.throwInvalidSelection();
    }

    /** The major unit as a time unit (0 days, 1 months, 2 years) and a count of it. */
    public void setMajorUnitAndInterval(short unit, int interval) throws CellException
    {
        Errors.throwInvalidSelection();
    }

    public void setMinorUnitAndInterval(short unit, int interval) throws CellException
    {
        Errors.throwInvalidSelection();
    }

    public boolean isAutoMajorUnit() throws CellException
    {
        Errors.throwInvalidSelection();
        return false;
    }

    public boolean isAutoMinorUnit() throws CellException
    {
        Errors.throwInvalidSelection();
        return false;
    }

    public void setAutoMajorUnit(boolean auto) throws CellException
    {
        Errors.throwInvalidSelection();
    }

    public void setAutoMinorUnit(boolean auto) throws CellException
    {
        Errors.throwInvalidSelection();
    }

    public void setAutoMaximum(boolean auto) throws CellException
    {
        Errors.throwInvalidSelection();
    }

    public void setAutoMinimum(boolean auto) throws CellException
    {
        Errors.throwInvalidSelection();
    }

    /** Sets both limits, which then are no longer automatic. */
    public void setMinAndMax(double min, double max) throws CellException
    {
        Errors.throwInvalidSelection();
    }

    public boolean isLogarithmic() throws CellException
    {
        Errors.throwInvalidSelection();
        return false;
    }

    public void setLogarithmic(boolean log) throws CellException
    {
        Errors.throwInvalidSelection();
    }

    /** Takes the direction and crossing of another scale, when the axis changes its kind. */
    void copyCrossing(AxisScale src)
    {
        reverseOrder = src.reverseOrder;
        intersection = src.intersection;
        m_bCrossMax = src.m_bCrossMax;
        m_bCrossMin = src.m_bCrossMin;
        m_bAutoIntersection = src.m_bAutoIntersection;
    }

    /** A new scale of that kind. */
    static AxisScale create(short type)
    {
        switch (type)
        {
            case VALUE:
                return new ValueScale();
            case DATE:
                return new TimeScale();
            case SERIES:
                return new SeriesScale(SERIES);
            default:
                return new CategoryScale();
        }
    }
}
