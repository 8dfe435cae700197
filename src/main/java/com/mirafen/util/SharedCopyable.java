package com.mirafen.util;

/**
 * A CopyableBase that copies in the ComputeContext form and once per operation: newInstance
 * hands back the copy already recorded in the context, else sharedNewInstance makes one; copy
 * runs copyFrom, which by default runs sharedCopy.
 */
public abstract class SharedCopyable extends CopyableBase implements Shareable
{
    public SharedCopyable()
    {
    }

    protected SharedCopyable(SharedCopyable src, ComputeContext context)
    {
        super(src, StrategyCopyContext.of(context));
    }

    public Copyable newInstance(ComputeContext context)
    {
        Object copy = context.getDstCopy(this);
        if (copy != null)
            return (Copyable) copy;
        Copyable made = sharedNewInstance(context);
        context.addDstCopy(this, made);
        return made;
    }

    public CopyableNode newInstance(UndoContext context)
    {
        return (CopyableNode) newInstance((ComputeContext) context);
    }

    public void copy(CopySource source, ComputeContext context)
    {
        copyFrom((CopyableBase) source, context, false);
    }

    public void copy(ArrayValue source, UndoContext context)
    {
        copy((CopySource) source, (ComputeContext) context);
    }

    protected abstract Copyable sharedNewInstance(ComputeContext context);

    /**
     * Maps this object onto dst in the context.
     */
    public void setDstCopy(Shareable dst, ComputeContext context)
    {
        context.addDstCopy(this, dst);
    }

    /**
     * The base part of a copy: records this object as the copy of source.
     */
    protected void sharedCopy(CopySource source, ComputeContext context)
    {
        context.addDstCopy(source, this);
    }

    /**
     * Fills this object from source; except is passed on by subclasses that leave parts out.
     */
    protected void copyFrom(CopyableBase source, ComputeContext context, boolean except)
    {
        sharedCopy(source, context);
    }
}
