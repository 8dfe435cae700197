package com.mirafen.util;

/**
 * A model object that undo saves and restores by copying: duplicate makes the saved instance and
 * copy2 fills it.
 */
public abstract class UndoableNode extends CopyableBase
{
    public UndoableNode()
    {
    }

    protected UndoableNode(UndoableNode src, UndoContext context)
    {
        super(src, context);
    }
}
