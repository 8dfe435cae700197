package pivot;

import com.mirafen.util.CharBuffer;
import com.mirafen.util.StrategyCopyable;
import com.mirafen.util.StrategyCopyContext;
import com.mirafen.util.CopyItem;

/**
 * One condition of a pivot rule: which items of one field the rule takes. A filter is matched
 * against the lines of the axes and the records of the cache; its mode tells how the rule uses
 * it.
 */
abstract class PivotFilter implements StrategyCopyable
{
    private int mode;

    public abstract StrategyCopyable newInstance(StrategyCopyContext context);

    public void copy(CopyItem source, StrategyCopyContext context)
    {
        mode = ((PivotFilter) source).mode;
    }

    void setMode(int mode)
    {
        this.mode = mode;
    }

    int getMode()
    {
        return mode;
    }

    /**
     * True when the field of the filter is gone, so the rule no longer applies.
     */
    abstract boolean isUnused();

    /**
     * Marks the items of the range that the filter takes; true when the filter takes some.
     */
    abstract boolean hitItems(PivotRangeImpl range);

    abstract boolean appliesToLineItems(PivotRangeImpl range, int rowLine, int columnLine);

    abstract PivotField getAbstractField();

    protected abstract boolean isItemBased();

    abstract boolean matches(PivotFilter other);

    abstract boolean anyMatch(PivotField field, PivotItem item);

    abstract void setItemsUsed();

    abstract CharBuffer getName(PivotRangeImpl range);

    abstract boolean meetsCriteria(AxisFields axis, PivotLine.Record record, int index);

    abstract void finishRead();

    boolean isItemFilter()
    {
        return isItemBased();
    }

    /**
     * A filter that picks by position rather than by item.
     */
    boolean isPositional()
    {
        return !isItemBased();
    }
}
