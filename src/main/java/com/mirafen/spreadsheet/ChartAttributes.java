package com.mirafen.spreadsheet;

import com.mirafen.paint.CacheInfo;
import com.mirafen.paint.PaintAttributes;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

/**
 * Paint attributes for chart elements. This class adds no state of its own.
 */
public class ChartAttributes extends PaintAttributes implements UnderlineStyles
{
    protected ChartAttributes(ChartAttributes dst, UndoContext undoInfo)
    {
        super(dst, undoInfo);
    }

    public ChartAttributes(CacheInfo accessCache)
    {
        super(accessCache);
    }

    /**
     * Creates an instance of the same kind as this object.
     *
     * @return a new instance of this object.
     */
    public CopyableNode newInstance(UndoContext undoInfo)
    {
        return new ChartAttributes(this, undoInfo);
    }

    /**
     * Only the inherited state is copied, because this class declares no fields.
     */
    public void copy(ArrayValue dst, UndoContext undoInfo)
    {
        super.copy(dst, undoInfo);
    }
}
