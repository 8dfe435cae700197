package com.mirafen.paint;

import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

/**
 * The anchor index RTree under the name that the two Sheet classes use; its Item, Iterator and
 * VolatileIterator are RTree's.
 */
public class AreaIndex extends SpatialIndex {
    public AreaIndex() {
    }

    protected AreaIndex(AreaIndex source, UndoContext context) {
        super(source, context);
    }

    public CopyableNode newInstance(UndoContext context) {
        return new AreaIndex(this, context);
    }
}
