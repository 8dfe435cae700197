package chart;

import app.chart.LineStyle;
import app.chart.RWLineBase;

/**
 * The error bars of a series in one direction: whether they show, how their length is given
 * (the value type, such as a fixed value or a percentage) with its value, and whether their
 * ends are capped.
 */
public class ErrorBar
{
    private boolean visible;
    private int valueType;
    private double value;
    private boolean showEndCap = true;
    private final LineStyle line = new LineStyle();

    /** The line of the bars, as the file reader and writer set and read it. */
    public RWLineBase getRWLine()
    {
        return new RWLineBase(null, null, line);
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    /** How the length of the bars is given. */
    public int getSource()
    {
        return valueType;
    }

    public void setValueType(int valueType)
    {
        this.valueType = valueType;
    }

    public double getValue()
    {
        return value;
    }

    public void setValue(double value)
    {
        this.value = value;
    }

    /** Whether the ends of the bars are capped. */
    public boolean isTeeTop()
    {
        return showEndCap;
    }

    public void setShowEndCap(boolean showEndCap)
    {
        this.showEndCap = showEndCap;
    }
}
