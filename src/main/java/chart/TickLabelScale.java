package chart;

import com.mirafen.util.ArrayValue;
import com.mirafen.util.UndoContext;

/**
 * A scale of discrete items (categories or series): the distance of the labels from the axis and
 * how many items lie between two labels and between two tick marks.
 */
public class TickLabelScale extends AxisScale
{
    private int offset = -1;
    private int tickLabelFrequency = 1;
    private int tickFrequency = 1;

    protected TickLabelScale(short type)
    {
        super(type);
    }

    protected TickLabelScale(short type, Axis axis)
    {
        super(type, axis);
    }

    /** Leaves the fields unset; copy() fills them. */
    protected TickLabelScale(TickLabelScale other, UndoContext context)
    {
        super(other, context);
    }

    public void copy(ArrayValue value, UndoContext context)
    {
        TickLabelScale other = (TickLabelScale) value;
        offset = other.offset;
        tickLabelFrequency = other.tickLabelFrequency;
        tickFrequency = other.tickFrequency;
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

    /** Every how many items a label is drawn. */
    public int getTickLabelFrequency()
    {
        return tickLabelFrequency;
    }

    public void setTickLabelFrequency(int frequency)
    {
        tickLabelFrequency = Math.max(1, frequency);
    }

    /** Every how many items a tick mark is drawn. */
    public int getTickFrequency()
    {
        return tickFrequency;
    }

    public void setTickFrequency(int frequency)
    {
        tickFrequency = Math.max(1, frequency);
    }

    /** Items are crossed between, unless the scale says otherwise. */
    public boolean doCrossBetween()
    {
        return true;
    }

    /** The layout chooses the label frequency only while none is set. */
    public boolean isScaledForLayout()
    {
        return tickLabelFrequency == 1 && super.isScaledForLayout();
    }

    protected int getLabelFrequencyForLayout()
    {
        return tickLabelFrequency > 1 && !isMultipleLevels() ? tickLabelFrequency : super.getLabelFrequencyForLayout();
    }

    public int getTickCountForLayout(boolean minor)
    {
        return minor ? 0 : getMajorDivisionsForLayout() / tickFrequency + 1;
    }

    public int getTickIndexFromLayoutIndex(int index, boolean minor)
    {
        return index * tickFrequency;
    }
}
