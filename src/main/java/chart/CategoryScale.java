package chart;

import com.mirafen.util.ArrayValue;
import com.mirafen.util.UndoContext;

/**
 * The scale of a category axis: one item a category; the value axis crosses it between two
 * categories or in the middle of one.
 */
public class CategoryScale extends SeriesScale
{
    private boolean crossBetween = true;

    CategoryScale()
    {
        super(CATEGORY);
    }

    /** Leaves the fields unset; copy() fills them. */
    protected CategoryScale(CategoryScale other, UndoContext context)
    {
        super(other, context);
    }

    public void copy(ArrayValue value, UndoContext context)
    {
        crossBetween = ((CategoryScale) value).crossBetween;
        super.copy(value, context);
    }

    public boolean isCrossBetween()
    {
        return crossBetween;
    }

    public void setCrossBetween(boolean between)
    {
        crossBetween = between;
    }

    /** As set, unless the chart forbids it (surfaces) or its columns or bars need it. */
    public boolean doCrossBetween()
    {
        if (isCrossBetweenForbidden())
            return false;
        return crossBetween || getAxis() == null || !getAxis().usesCrossBetween();
    }
}
