package com.mirafen.paint;

import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

/**
 * The anchor index RTree under the name that com.mirafen.spreadsheet.AnchorIndex and
 * sheet.hyperlink.Hyperlink use; its Item, Iterator and VolatileIterator are RTree's.
 */
public class RectangleIndex extends AnchorTree {
    public RectangleIndex() {
    }

    protected RectangleIndex(RectangleIndex source, UndoContext context) {
        super(source, context);
    }

    public CopyableNode newInstance(UndoContext context) {
        return new RectangleIndex(this, context);
    }
}
