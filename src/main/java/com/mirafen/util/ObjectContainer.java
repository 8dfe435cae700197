package com.mirafen.util;

/**
 * An object that holds others and copies in two steps: createCopy makes the destination and
 * copyFrom fills it from the source.
 */
public abstract class ObjectContainer extends ObjectBase
{
    public ObjectContainer()
    {
    }

    protected ObjectContainer(ObjectContainer src, UndoContext undoContext)
    {
        super(src, undoContext);
    }

    public CopyableNode newInstance(UndoContext undoContext)
    {
        return createCopy(undoContext);
    }

    public void copy(ArrayValue src, UndoContext undoContext)
    {
        copyFrom(src, undoContext);
    }

    protected abstract CopyableNode createCopy(UndoContext undoContext);

    /**
     * The base part: records this object as the copy of src.
     */
    protected void copyFrom(ArrayValue src, UndoContext undoContext)
    {
        super.copy(src, undoContext);
    }
}
