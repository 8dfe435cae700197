package chart;

import com.mirafen.CellException;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CellValue;
import com.mirafen.util.NumberFormatBuffer;
import com.mirafen.util.UndoContext;

/**
 * The scale of a value axis: linear or logarithmic, its limits and units (automatic until set),
 * and its display unit (0 none, 1 to 9 the built-in hundreds to trillions, -1 a custom unit of
 * displayUnitValue).
 */
public class ValueScale extends AxisScale
{
    private boolean logarithmic;
    private double maximum;
    private boolean autoMaximum = true;
    private double minimum;
    private boolean autoMinimum = true;
    private double majorUnit;
    private boolean autoMajorUnit = true;
    private double minorUnit;
    private boolean autoMinorUnit = true;
    public short displayUnit;
    public double displayUnitValue;

    ValueScale()
    {
        super(VALUE);
    }

    /** The value scale of that axis. */
    ValueScale(Axis axis)
    {
        super(VALUE, axis);
    }

    /** Leaves the fields unset; copy() fills them. */
    protected ValueScale(ValueScale other, UndoContext context)
    {
        super(other, context);
    }

    public void copy(ArrayValue value, UndoContext context)
    {
        ValueScale other = (ValueScale) value;
        logarithmic = other.logarithmic;
        maximum = other.maximum;
        autoMaximum = other.autoMaximum;
        minimum = other.minimum;
        autoMinimum = other.autoMinimum;
        majorUnit = other.majorUnit;
        autoMajorUnit = other.autoMajorUnit;
        minorUnit = other.minorUnit;
        autoMinorUnit = other.autoMinorUnit;
        displayUnit = other.displayUnit;
        displayUnitValue = other.displayUnitValue;
        super.copy(value, context);
    }

    public boolean isLogarithmic() throws CellException
    {
        return logarithmic;
    }

    public void setLogarithmic(boolean log)
    {
        logarithmic = log;
    }

    public double getMaximum() throws CellException
    {
        return maximum;
    }

    public void setMaximum(double max)
    {
        maximum = max;
        autoMaximum = false;
    }

    public boolean isAutoMaximum()
    {
        return autoMaximum;
    }

    public void setAutoMaximum(boolean auto)
    {
        autoMaximum = auto;
    }

    public double getMinimum() throws CellException
    {
        return minimum;
    }

    public void setMinimum(double min)
    {
        minimum = min;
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

    public double getMajorUnit()
    {
        return majorUnit;
    }

    public void setMajorUnit(double unit)
    {
        majorUnit = unit;
        autoMajorUnit = false;
    }

    public boolean isAutoMajorUnit()
    {
        return autoMajorUnit;
    }

    public void setAutoMajorUnit(boolean auto)
    {
        autoMajorUnit = auto;
    }

    public double getMinorUnit()
    {
        return minorUnit;
    }

    public void setMinorUnit(double unit)
    {
        minorUnit = unit;
        autoMinorUnit = false;
    }

    public boolean isAutoMinorUnit()
    {
        return autoMinorUnit;
    }

    public void setAutoMinorUnit(boolean auto)
    {
        autoMinorUnit = auto;
    }

    public void setMinAndMax(double min, double max)
    {
        setMinimum(min);
        setMaximum(max);
    }

    /** A built-in unit (custom value unused), or -1 and the custom unit's value. */
    public void setValueScaleDisplayUnit(short unit, double customValue)
    {
        displayUnit = unit;
        displayUnitValue = unit == -1 ? customValue : 0;
    }

    // The layout of the scale: the limits and units the axis is drawn with (the set ones, or
    // ones chosen from the values of the series on the axis) and the values of its ticks.

    private double layoutMinimum;
    private double layoutMaximum = 1;
    private double layoutMajorUnit = 1;
    private double layoutMinorUnit = 0.2;
    private final com.mirafen.util.DoubleArray majorValues = new com.mirafen.util.DoubleArray();

    /**
     * Chooses the limits and units for about that many major divisions: from the values of the
     * series drawn on the axis, rounded out to a major unit of 1, 2 or 5 times a power of ten;
     * a positive range that starts low enough is taken from zero. A logarithmic scale runs
     * between powers of ten, a unit a power.
     */
    public void scaleLinear(int count)
    {
        count = Math.max(1, count);
        Axis axis = getAxis();
        double low = 0, high = 0;
        if (axis != null && axis.getAxes() != null)
        {
            boolean xValues = axis.getType() == 0;
            low = axis.getAxes().getValueBound(true, xValues);
            high = axis.getAxes().getValueBound(false, xValues);
        }
        if (!autoMinimum)
            low = minimum;
        if (!autoMaximum)
            high = maximum;
        if (logarithmic)
        {
            double lowPower = Math.floor(Math.log10(low > 0 ? low : 1));
            double highPower = Math.ceil(Math.log10(high > 0 ? high : 10));
            if (highPower <= lowPower)
                highPower = lowPower + 1;
            layoutMinimum = autoMinimum || minimum <= 0 ? Math.pow(10, lowPower) : minimum;
            layoutMaximum = autoMaximum || maximum <= layoutMinimum ? Math.pow(10, highPower) : maximum;
            layoutMajorUnit = autoMajorUnit || majorUnit <= 1 ? 10 : majorUnit;
            layoutMinorUnit = autoMinorUnit || minorUnit <= 1 ? 10 : minorUnit;
            return;
        }
        if (autoMinimum && autoMaximum)
        {
            // Ranges that lie far enough from zero start (or end) at zero.
            if (low > 0 && low < high * 5 / 6)
                low = 0;
            else if (high < 0 && high > low * 5 / 6)
                high = 0;
        }
        if (low > high && !autoMinimum && autoMaximum)
            high = low;
        if (low == high)
        {
            if (low == 0)
                high = 1;
            else if (low > 0 && autoMinimum)
                low = 0;
            else if (autoMaximum)
                high = low < 0 ? 0 : low + 1;
            else
                low = high - 1;
        }
        if (low > high)
        {
            double swap = low;
            low = high;
            high = swap;
        }
        layoutMajorUnit = autoMajorUnit || majorUnit <= 0 ? niceUnit((high - low) / count) : majorUnit;
        layoutMinimum = autoMinimum ? Math.floor(low / layoutMajorUnit) * layoutMajorUnit : low;
        layoutMaximum = autoMaximum ? Math.ceil(high / layoutMajorUnit) * layoutMajorUnit : high;
        if (layoutMaximum <= layoutMinimum)
            layoutMaximum = layoutMinimum + layoutMajorUnit;
        layoutMinorUnit = autoMinorUnit || minorUnit <= 0 ? layoutMajorUnit / 5 : minorUnit;
    }

    /** 1, 2 or 5 times a power of ten: the smallest of those not below the unit. */
    static double niceUnit(double unit)
    {
        if (!(unit > 0) || Double.isInfinite(unit))
            return 1;
        double power = Math.pow(10, Math.floor(Math.log10(unit)));
        double fraction = unit / power;
        double nice = fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 5 ? 5 : 10;
        return nice * power;
    }

    /** The values of the major and minor ticks, from the minimum up to the maximum. */
    public void updateValues()
    {
        majorValues.setSize(0, true);
        com.mirafen.util.DoubleArray minor = getMinorValues();
        minor.setSize(0, true);
        int divisions = getMajorDivisionsForLayout();
        for (int i = 0; i <= divisions; i++)
            majorValues.add(logarithmic ? Math.min(layoutMaximum, layoutMinimum * Math.pow(layoutMajorUnit, i))
                    : Math.min(layoutMaximum, layoutMinimum + i * layoutMajorUnit));
        if (logarithmic)
        {
            for (double decade = layoutMinimum; decade < layoutMaximum; decade *= layoutMinorUnit)
                for (int k = 1; k < 10; k++)
                    if (decade * k <= layoutMaximum)
                        minor.add(decade * k);
        }
        else
        {
            int minorCount = (int) Math.round((layoutMaximum - layoutMinimum) / layoutMinorUnit);
            for (int i = 0; i <= minorCount && i <= 1000; i++)
                minor.add(Math.min(layoutMaximum, layoutMinimum + i * layoutMinorUnit));
        }
    }

    public int getMajorDivisionsForLayout()
    {
        double span = logarithmic ? Math.log(layoutMaximum / layoutMinimum) / Math.log(layoutMajorUnit)
                : (layoutMaximum - layoutMinimum) / layoutMajorUnit;
        return Math.max(1, (int) Math.ceil(span - 1e-9));
    }

    public int getLabelLevelCountForLayout()
    {
        return 1;
    }

    /** A label on every major tick. */
    public int getLabelCountForLayout()
    {
        return majorValues.getSize();
    }

    public int getLabelIndexFromLayoutIndex(int index)
    {
        return index;
    }

    public int getTickCountForLayout(boolean minor)
    {
        return minor ? getMinorValues().getSize() : majorValues.getSize();
    }

    public double getTickValueForLayout(int index, boolean minor)
    {
        return minor ? getMinorValues().getValue(index) : majorValues.getValue(index);
    }

    /** The value where the crossing axis crosses: the set one, its minimum or maximum, on the axis. */
    public double getIntersectionForLayout()
    {
        if (m_bCrossMax)
            return layoutMaximum;
        if (m_bCrossMin)
            return layoutMinimum;
        double value = logarithmic && m_dIntersection <= 0 ? layoutMinimum : m_dIntersection;
        return Math.max(layoutMinimum, Math.min(layoutMaximum, value));
    }

    /** The value of the major tick index, as a cell value. */
    public CellValue getValue(int level, int index)
    {
        if (index < 0 || index >= majorValues.getSize())
            return null;
        CellValue value = new CellValue();
        value.setValue(majorValues.getValue(index));
        return value;
    }

    public double getPercentOfValue(double value, boolean bounded)
    {
        double percent;
        if (logarithmic)
            percent = value > 0 ? Math.log(value / layoutMinimum) / Math.log(layoutMaximum / layoutMinimum) : 0;
        else
            percent = (value - layoutMinimum) / (layoutMaximum - layoutMinimum);
        if (bounded)
            percent = Math.max(0, Math.min(1, percent));
        return isReverseOrder() ? 1 - percent : percent;
    }

    public double getMaxForecastForward()
    {
        return layoutMaximum - layoutMinimum;
    }

    public double getMaxForecastBackward()
    {
        return layoutMaximum - layoutMinimum;
    }

    /** The major tick's value, formatted as the axis's tick labels are. */
    public NumberFormatBuffer valueToBufferForLayout(int level, int layoutIndex, NumberFormatBuffer buffer)
    {
        CellValue value = getValue(level, layoutIndex);
        Axis axis = getAxis();
        if (value == null || axis == null)
            return buffer;
        app.chart.ChartModel chart = axis.getChart();
        buffer.append(chart.formatValue(value, axis.getLabels().m_valueFormat, chart.createBuffer()).toString());
        return buffer;
    }
}
