package com.mirafen.paint;

import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

/**
 * The anchor index RTree under the name that com.mirafen.ss.CellFormat uses; its Item, Iterator and
 * VolatileIterator are RTree's.
 */
public class AnchorTree extends ItemIndex {
    public AnchorTree() {
    }

    protected AnchorTree(AnchorTree source, UndoContext context) {
        super(source, context);
    }

    public CopyableNode newInstance(UndoContext context) {
        return new AnchorTree(this, context);
    }
}
