package com.mirafen.paint;

import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

/**
 * The anchor index RTree under the name that the two Sheet classes use; its Item, Iterator and
 * VolatileIterator are RTree's.
 */
public class RangeIndex extends AreaIndex {
    public RangeIndex() {
    }

    protected RangeIndex(RangeIndex source, UndoContext context) {
        super(source, context);
    }

    public CopyableNode newInstance(UndoContext context) {
        return new RangeIndex(this, context);
    }
}
