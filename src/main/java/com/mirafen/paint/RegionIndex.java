package com.mirafen.paint;

import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

/**
 * The anchor index RTree under the name that the two Sheet classes use; its Item, Iterator and
 * VolatileIterator are RTree's.
 */
public class RegionIndex extends RangeIndex {
    public RegionIndex() {
    }

    protected RegionIndex(RegionIndex source, UndoContext context) {
        super(source, context);
    }

    public CopyableNode newInstance(UndoContext context) {
        return new RegionIndex(this, context);
    }
}
