package com.mirafen.util;

/**
 * Base of the objects that several owners share, on the UndoContext side: within one copy the
 * object is copied once. newInstance hands back the copy the context already holds, else makes
 * one with sharedNewInstance; copy runs sharedCopy. Unless a subclass makes a new instance, the
 * copy is the object itself.
 */
public class CopyableEntry extends ObjectBase {

    public CopyableEntry() {
    }

    protected CopyableEntry(CopyableEntry src, UndoContext undoContext) {
        super(src, undoContext);
    }

    public CopyableNode newInstance(UndoContext undoContext) {
        Object copy = undoContext != null ? undoContext.getDstCopy(this) : null;
        if (copy != null)
            return (CopyableNode) copy;
        CopyableNode made = sharedNewInstance(undoContext);
        if (undoContext != null)
            undoContext.addDstCopy(this, made);
        return made;
    }

    public void copy(ArrayValue src, UndoContext undoContext) {
        if (src != this)
            sharedCopy(src, undoContext);
    }

    protected CopyableNode sharedNewInstance(UndoContext undoContext) {
        return this;
    }

    /**
     * The base part of a copy: records this object as the copy of src.
     */
    protected void sharedCopy(ArrayValue src, UndoContext undoContext) {
        super.copy(src, undoContext);
    }
}
