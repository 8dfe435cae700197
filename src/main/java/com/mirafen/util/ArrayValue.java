package com.mirafen.util;

/**
 * A value that an UndoContext copies: the source and the result of CopyableNode copies. clone
 * makes a new instance of the same class and copies this one into it.
 */
public interface ArrayValue extends CopySource {

    default ArrayValue clone(UndoContext undoContext) {
        CopyableNode node = ((CopyableNode) this).newInstance(undoContext);
        node.copy(this, undoContext);
        return node;
    }
}
