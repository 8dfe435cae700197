package com.mirafen.util;

/**
 * A SharedArray whose copies are made by createInstance and filled by copy(src, context, deep):
 * a deep copy holds copies of the source's elements, a shallow one the same elements.
 */
public abstract class PooledArray extends SharedArray
{
    /**
     * The strategies of pooled arrays.
     */
    public interface Strategy extends ObjectArray.Strategy
    {
    }

    public PooledArray(Class componentType)
    {
        super(componentType);
    }

    public PooledArray(Class componentType, ObjectArray.Strategy copyStrategy)
    {
        super(componentType, copyStrategy);
    }

    public PooledArray(Class componentType, int initialSize, ObjectArray.Strategy copyStrategy)
    {
        super(componentType, initialSize, copyStrategy);
    }

    /**
     * The empty array of a copy.
     */
    protected abstract Copyable createInstance(ComputeContext context);

    public Copyable newInstance(ComputeContext context)
    {
        return createInstance(context);
    }

    public void copy(CopySource src, ComputeContext context)
    {
        copy(src, context, true);
    }

    protected void copy(CopySource src, ComputeContext context, boolean deep)
    {
        PooledArray from = (PooledArray) src;
        if (deep) {
            copy((SharedArray) from, context);
        } else {
            clearContents();
            for (int i = 0; i < from.getSize(); i++)
                add(from.getObjectFast(i));
        }
    }
}
