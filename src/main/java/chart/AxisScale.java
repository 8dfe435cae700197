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

    // The layout of the scale, as the painter lays out the axis: the divisions, ticks and labels
    // the axis shows. A scale of discrete items (categories, series) divides the axis into one
    // division an item; a value scale (ValueScale) into its major units between its minimum and
    // maximum.

    /** Every how many items a label is shown, as the layout found it (scaleLinear). */
    protected int m_iLayoutFrequency = 1;

    /** A scale of discrete items crosses between two of them; a value scale doesn't. */
    public boolean doCrossBetween()
    {
        return false;
    }

    /**
     * Lays the scale out for about that many divisions: a value scale picks its limits and
     * units; a scale of items takes it as the frequency of its labels.
     */
    public void scaleLinear(int count)
    {
        m_iLayoutFrequency = Math.max(1, count);
    }

    /** Whether the layout may choose how many labels the axis shows. */
    public boolean isScaledForLayout()
    {
        return !isMultipleLevels();
    }

    /** Reads the labels of the items again from the chart's data. */
    public void updateValues()
    {
        chart.DataSource source = axis == null ? null : getDataSource();
        if (source != null)
            source.getAxisScaleValues(getAxisType(), getAxisIndex(), getLabelLevelsArray());
    }

    /** The number of divisions the axis is cut into: one an item, or one a gap between items. */
    public int getMajorDivisionsForLayout()
    {
        int values = getValueCount();
        return Math.max(doCrossBetween() ? values : values - 1, 1);
    }

    /** The number of label levels (rows of labels). */
    public int getLabelLevelCountForLayout()
    {
        return labelLevels == null ? 1 : Math.max(1, labelLevels.getSize());
    }

    /** The number of labels of a level. */
    public int getLabelCountForLayout()
    {
        int divisions = getMajorDivisionsForLayout();
        int frequency = getLabelFrequencyForLayout();
        if (doCrossBetween())
            return (divisions + frequency - 1) / frequency;
        return divisions / frequency + 1;
    }

    /** Every how many items a label is shown. */
    protected int getLabelFrequencyForLayout()
    {
        return isMultipleLevels() || isFrequencyIgnored() ? 1 : m_iLayoutFrequency;
    }

    /** A radar chart (11, 12) labels every category: its label and tick frequencies don't apply. */
    public boolean isFrequencyIgnored()
    {
        short type = axis == null ? -1 : getChartType();
        return type == 11 || type == 12;
    }

    /** The items of a surface chart (13) lie on the ticks: its axes never cross between them. */
    public boolean isCrossBetweenForbidden()
    {
        return axis != null && getChartType() == 13;
    }

    /** The item of the label at that place in the layout. */
    public int getLabelIndexFromLayoutIndex(int index)
    {
        return index * getLabelFrequencyForLayout();
    }

    /** The number of major (or minor) tick marks: one on each division's edge; no minor ones. */
    public int getTickCountForLayout(boolean minor)
    {
        return minor ? 0 : getMajorDivisionsForLayout() + 1;
    }

    /** The division edge of the tick at that place in the layout. */
    public int getTickIndexFromLayoutIndex(int index, boolean minor)
    {
        return index;
    }

    /** The position of the tick, in divisions (a scale of items) or in values (a value scale). */
    public double getTickValueForLayout(int index, boolean minor)
    {
        return getTickIndexFromLayoutIndex(index, minor);
    }

    /**
     * Where the crossing axis crosses, in divisions from 0: at the item m_dIntersection (from 1),
     * kept on the axis, or at its end.
     */
    public double getIntersectionForLayout()
    {
        int divisions = getMajorDivisionsForLayout();
        double intersection = Math.max(1, m_dIntersection);
        if (m_bCrossMax || intersection > divisions + 1)
            intersection = divisions + 1;
        return intersection - 1;
    }

    /** The label of an item at that level of the labels, as a cell value; null when it has none. */
    public CellValue getValue(int level, int index)
    {
        Array values = labelLevels == null || level >= labelLevels.getSize() ? null : (Array) labelLevels.getObject(level);
        if (values == null || index < 0 || index >= values.getSize())
            return null;
        return (CellValue) values.getObject(index);
    }

    /** The values of the minor ticks; a scale of items has none. */
    public com.mirafen.util.DoubleArray getMinorValues()
    {
        if (minorValues == null)
            minorValues = new com.mirafen.util.DoubleArray();
        return minorValues;
    }

    protected com.mirafen.util.DoubleArray minorValues;

    /**
     * How far along the axis a position lies, from 0 at its start to 1 at its end (reversed
     * when the scale is); bounded keeps it on the axis.
     */
    public double getPercentOfValue(double value, boolean bounded)
    {
        double percent = value / getMajorDivisionsForLayout();
        if (bounded)
            percent = Math.max(0, Math.min(1, percent));
        return reverseOrder ? 1 - percent : percent;
    }

    /** The position of an item (from 0) on the axis, in divisions. */
    public double getCategoryPosition(int index)
    {
        return index;
    }

    /** The value of an item (from 0): its number from 1. */
    public double getCategoryValue(int index)
    {
        return index + 1;
    }

    /** How far a trend line may be forecast past the last item: at most the axis's length. */
    public double getMaxForecastForward()
    {
        return getMajorDivisionsForLayout();
    }

    /** How far a trend line may be forecast before the first item: at most the axis's length. */
    public double getMaxForecastBackward()
    {
        return getMajorDivisionsForLayout();
    }

    /**
     * Appends the label at that place of the layout: the item's label, or its number from 1
     * when the data gives the items no labels.
     */
    public NumberFormatBuffer valueToBufferForLayout(int level, int layoutIndex, NumberFormatBuffer buffer)
    {
        int index = getLabelIndexFromLayoutIndex(layoutIndex);
        if (labelLevels == null || labelLevels.getSize() == 0)
        {
            buffer.append(index + 1);
            return buffer;
        }
        return valueToBuffer(level, index, buffer);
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

    /** A new scale of that kind, of that axis. */
    static AxisScale create(short type, Axis axis)
    {
        AxisScale scale;
        switch (type)
        {
            case VALUE:
                scale = new ValueScale();
                break;
            case DATE:
                scale = new TimeScale();
                break;
            case SERIES:
                scale = new SeriesScale(SERIES);
                break;
            default:
                scale = new CategoryScale();
                break;
        }
        scale.axis = axis;
        return scale;
    }
}
