package com.mirafen.util;

/**
 * A shared object whose copy is filled by copyFrom; subclasses take their fields over there and
 * hand the rest on to the base.
 */
public abstract class AbstractCopyableNode extends CopyableEntry {

    public AbstractCopyableNode() {
    }

    protected AbstractCopyableNode(AbstractCopyableNode src, UndoContext undoContext) {
        super(src, undoContext);
    }

    protected void sharedCopy(ArrayValue src, UndoContext undoContext) {
        copyFrom(src, undoContext);
    }

    protected void copyFrom(ArrayValue src, UndoContext undoContext) {
        super.sharedCopy(src, undoContext);
    }
}
