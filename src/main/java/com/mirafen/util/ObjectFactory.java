package com.mirafen.util;

/**
 * Null-safe copy helpers for fields that refer to other copyable objects.
 */
public final class ObjectFactory
{
    private ObjectFactory()
    {
    }

    /**
     * The copy of obj in this context. An object that was not copied and cannot be copied stays
     * itself; null stays null.
     */
    public static Object getDstCopy(Object obj, UndoContext undoContext)
    {
        if (obj == null)
            return null;
        if (undoContext.hasDstCopy(obj))
            return undoContext.getDstCopy(obj);
        if (obj instanceof Persistable)
            return ((Persistable) obj).getDstCopy(undoContext);
        return obj;
    }

    /**
     * A new copy of obj; an object that cannot be copied is shared.
     */
    public static Object clone(Object obj, UndoContext undoContext)
    {
        if (obj instanceof ArrayValue && obj instanceof CopyableNode)
            return ((ArrayValue) obj).clone(undoContext);
        return obj;
    }

    /**
     * An empty instance of obj's class, made for this context, or null for null.
     */
    public static CopyableNode newInstance(CopyableNode obj, UndoContext undoContext)
    {
        return obj == null ? null : obj.newInstance(undoContext);
    }
}
