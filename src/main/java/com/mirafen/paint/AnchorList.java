package com.mirafen.paint;

import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

/**
 * The anchor index RTree under the name that NB uses; its Item,
 * Iterator and VolatileIterator are RTree's.
 */
public class AnchorList extends Iterators {
    public AnchorList() {
    }

    protected AnchorList(AnchorList source, UndoContext context) {
        super(source, context);
    }

    public CopyableNode newInstance(UndoContext context) {
        return new AnchorList(this, context);
    }
}
