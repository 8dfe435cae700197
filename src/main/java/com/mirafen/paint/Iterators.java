package com.mirafen.paint;

import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

/**
 * The anchor index RTree under the name that com.mirafen.ss.Sheet uses; its Item, Iterator and
 * VolatileIterator are RTree's.
 */
public class Iterators extends AnchorSet {
    public Iterators() {
    }

    protected Iterators(Iterators source, UndoContext context) {
        super(source, context);
    }

    public CopyableNode newInstance(UndoContext context) {
        return new Iterators(this, context);
    }
}
