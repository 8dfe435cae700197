package chart;

import com.mirafen.CellException;
import com.mirafen.util.ArrayValue;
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
}
