package com.mirafen.util;

/**
 * A SharedObject written in the NodeCopyContext form, the base of the shared pivot objects of this part (the
 * name references of calculated items): sharedNewInstance(NodeCopyContext) makes the empty copy and
 * sharedCopy(NodeCopySource, NodeCopyContext) fills it; the ComputeContext forms of SharedObject run through them.
 */
public abstract class SharedPivotObject extends SharedObject implements CopyableSourceNode
{
    protected SharedPivotObject()
    {
    }

    /**
     * The empty copy of this object for context.
     */
    protected abstract CopyableSourceNode sharedNewInstance(NodeCopyContext context);

    /**
     * Fills this object from source; subclasses copy their own state and call this, which records
     * this object as the copy of source.
     */
    protected void sharedCopy(NodeCopySource source, NodeCopyContext context)
    {
        super.sharedCopy((CopySource) source, (ComputeContext) context);
    }

    protected Copyable sharedNewInstance(ComputeContext context)
    {
        return (Copyable) sharedNewInstance(NodeCopyContext.of(context));
    }

    protected void sharedCopy(CopySource source, ComputeContext context)
    {
        sharedCopy((NodeCopySource) source, NodeCopyContext.of(context));
    }

    /**
     * The copy of this object in context, made and recorded on first request.
     */
    public Object getDstCopy(ComputeContext context)
    {
        Object copy = context.getDstCopy(this);
        if (copy == null) {
            Copyable made = newInstance(context);
            made.copy(this, context);
            copy = made;
        }
        return copy;
    }

    /**
     * Gives back spare storage; the base holds no storage, so there is nothing to shrink.
     */
    public void shrink()
    {
    }
}
