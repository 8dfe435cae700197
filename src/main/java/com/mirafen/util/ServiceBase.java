package com.mirafen.util;

/**
 * Base of the services a group holds once (the book registry): createSource makes the copy of a
 * service and fillSource fills it.
 */
public abstract class ServiceBase extends ObjectBase
{
    public CopyableNode newInstance(UndoContext context)
    {
        return createSource(context);
    }

    public void copy(ArrayValue value, UndoContext context)
    {
        fillSource(value, context);
    }

    protected abstract CopyableNode createSource(UndoContext context);

    protected abstract void fillSource(ArrayValue value, UndoContext context);
}
