package com.mirafen.paint;

import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

/**
 * The anchor index RTree under the name that com.mirafen.spreadsheet's CellAnchor and AutoFillTool
 * use; its Item, Iterator and VolatileIterator are RTree's.
 */
public class ItemIndex extends AnchorList {
    public ItemIndex() {
    }

    protected ItemIndex(ItemIndex source, UndoContext context) {
        super(source, context);
    }

    public CopyableNode newInstance(UndoContext context) {
        return new ItemIndex(this, context);
    }
}
