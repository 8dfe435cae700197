package com.mirafen.util;

/**
 * The copy context under the name that the CopyableNode side uses: the source-to-copy map and the
 * undo mode come from ComputeContext. A plain context copies; UndoableState saves or rolls back.
 */
public class UndoContext extends ComputeContext
{
    public UndoContext()
    {
    }

    /**
     * @param opHandle identifies the operation that this context copies for
     */
    public UndoContext(Object opHandle)
    {
        super(opHandle);
    }

    /**
     * A fresh context for one copy; hand it back with release(), which forgets its copies.
     */
    public static UndoContext getCopyInfo()
    {
        return new UndoContext();
    }
}
