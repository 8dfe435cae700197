package chart;

import com.mirafen.CellException;
import com.mirafen.util.Array;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CellValue;
import com.mirafen.util.FormatOutput;
import com.mirafen.util.NumberFormatBuffer;
import com.mirafen.util.CopyableBase;
import com.mirafen.util.Errors;
import com.mirafen.util.UndoContext;

/**
 * The scale of an axis: its kind (0 category, 1 value, 2 date, 3 series), its direction, and
 * where the crossing axis crosses it (automatically at zero, at the maximum, at the minimum, or
 * at a given value).
 */
public class AxisScale extends CopyableBase
{
    public static final short CATEGORY = 0;
    public static final short VALUE = 1;
    public static final short DATE = 2;
    public static final short SERIES = 3;

    private short type;
    /** The axis of the scale; null for a scale made on its own. */
    private Axis axis;
    private boolean reverseOrder;
    /** The labels of the scale, one array of values a level, as the data source gives them. */
    private Array labelLevels;
    /** The value at which the crossing axis crosses this one. */
    public double m_dIntersection;
    public boolean m_bCrossMax;
    public boolean m_bCrossMin;
    public boolean m_bAutoIntersection;

    protected AxisScale(short type)
    {
        this.type = type;
    }

    /** A category scale of that axis. */
    protected AxisScale(Axis axis)
    {
        this(CATEGORY, axis);
    }

    protected AxisScale(short type, Axis axis)
    {
        this.type = type;
        this.axis = axis;
    }

    /** Leaves the fields unset; copy() fills them. */
    protected AxisScale(AxisScale other, UndoContext context)
    {
        super(other, context);
    }

    public void copy(ArrayValue value, UndoContext context)
    {
        AxisScale other = (AxisScale) value;
        type = other.type;
        copyCrossing(other);
        super.copy(value, context);
        axis = (Axis) ChartLimits.getDstCopy(other.axis, context);
    }

    /** The axis of the scale; null for a scale made on its own. */
    public Axis getAxis()
    {
        return axis;
    }

    /** The scale changed: its axis tells the chart, which builds its plot data again when asked. */
    protected void refresh(boolean rebuild)
    {
        if (axis != null)
            axis.refresh(rebuild);
    }

    /** Back to the state of a new scale: in order, crossed at zero. */
    protected void resetDefaults()
    {
        reverseOrder = false;
        m_dIntersection = 0;
        m_bCrossMax = false;
        m_bCrossMin = false;
        m_bAutoIntersection = false;
    }

    /** The type of the chart the scale is drawn in. */
    public short getChartType()
    {
        return axis.getChart().getChartType();
    }

    /** The data the chart takes its values and labels from. */
    public chart.DataSource getDataSource()
    {
        return axis.getChart().getDataSource();
    }

    /** The dimension of the scale's axis: 0 X, 1 Y, 2 Z. */
    public short getAxisType()
    {
        return axis.getType();
    }

    /** 0 on the primary axes, 1 on the secondary ones. */
    public int getAxisIndex()
    {
        return axis.getAxes().getIndex();
    }

    /** The array the label values are read into: one array of values a level. */
    public Array getLabelLevelsArray()
    {
        if (labelLevels == null)
            labelLevels = new Array(Array.class);
        return labelLevels;
    }

    /** Whether the labels have more than one level, as categories read from several rows do. */
    public boolean isMultipleLevels()
    {
        return labelLevels != null && labelLevels.getSize() > 1;
    }

    /** The number of items on the scale: the series on a series axis, else the categories shown. */
    public int getValueCount()
    {
        if (getAxisType() == 2)
        {
            chart.DataSource source = getDataSource();
            return source == null ? 0 : source.getSeriesCount();
        }
        return ((chart.ChartModel) axis.getChart()).getCategoryDisplayValueCount();
    }

    /**
     * Appends the label of one value of one level to the buffer, formatted with the value format
     * of the axis's tick labels.
     */
    public NumberFormatBuffer valueToBuffer(int level, int index, NumberFormatBuffer buffer)
    {
        Array values = labelLevels == null || level >= labelLevels.getSize() ? null : (Array) labelLevels.getObject(level);
        if (values == null || index < 0 || index >= values.getSize())
            return buffer;
        app.chart.ChartModel chart = axis.getChart();
        FormatOutput text = chart.formatValue((CellValue) values.getObject(index), axis.getLabels().m_valueFormat, chart.createBuffer());
        buffer.append(text.toString());
        return buffer;
    }

    /** Takes the direction and crossing of another scale. */
    public void init(AxisScale other)
    {
        copyCrossing(other);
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
        return m_dIntersection;
    }

    /** The crossing axis crosses at that value, no longer at zero, the maximum or the minimum. */
    public void setCrossesAt(double value)
    {
        m_dIntersection = value;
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
        m_dIntersection = value;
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
        m_dIntersection = src.m_dIntersection;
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
