package com.mirafen.paint;

import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

/**
 * The anchor index RTree under the name that com.mirafen.ss.Sheet and
 * com.mirafen.spreadsheet.AreaAnchor use; its Item, Iterator and VolatileIterator are RTree's.
 */
public class SpatialIndex extends RTree {
    public SpatialIndex() {
    }

    protected SpatialIndex(SpatialIndex source, UndoContext context) {
        super(source, context);
    }

    public CopyableNode newInstance(UndoContext context) {
        return new SpatialIndex(this, context);
    }
}
