package com.mirafen.paint;

import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

/**
 * The anchor index RTree under the name that com.mirafen.spreadsheet.Sheet uses; its Item, Iterator and
 * VolatileIterator are RTree's.
 */
public class AnchorSet extends AreaCollection {
    public AnchorSet() {
    }

    protected AnchorSet(AnchorSet source, UndoContext context) {
        super(source, context);
    }

    public CopyableNode newInstance(UndoContext context) {
        return new AnchorSet(this, context);
    }
}
