package com.mirafen.util;

/**
 * The SharedObject for classes that copy in the UndoContext form.
 */
public abstract class SharedCopyNode extends SharedObject
{
    public SharedCopyNode()
    {
    }

    protected SharedCopyNode(SharedCopyNode src, UndoContext context)
    {
        super(src, context);
    }

    /**
     * Copies run through the UndoContext form, which subclasses override.
     */
    protected void sharedCopy(CopySource source, ComputeContext context)
    {
        sharedCopy((ArrayValue) source, StrategyCopyContext.of(context));
    }

    public void sharedCopy(ArrayValue source, UndoContext context)
    {
        super.sharedCopy(source, context);
    }
}
