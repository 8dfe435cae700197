package com.mirafen.util;

/**
 * The SharedObject under the name that the list controls use.
 */
public abstract class SharedCopyBase extends SharedObject
{
    public SharedCopyBase()
    {
    }

    protected SharedCopyBase(SharedCopyBase src, ComputeContext context)
    {
        super(src, context);
    }
}
