package com.mirafen.util;

/**
 * Base of the shared objects that copy themselves through a CopyPhaseStrategy strategy (the pivot cache):
 * newInstanceEx makes the empty object and runCopyPhase(source, context, strategy) carries out each phase of
 * a copy (new instance, pre-copy, copy, setting the destination copy, dispose) member by member.
 * Each object is copied once per context: getDstCopy hands out the copy recorded there. It is an
 * ArrayUtil, so a SharedArray can hold it and mark it used or unused.
 */
public abstract class PhaseCopiedObject extends ArrayUtil implements StrategyCopyable
{
    protected PhaseCopiedObject()
    {
    }

    /**
     * A copy of source made in context: recorded there as source's copy before it is filled.
     */
    protected PhaseCopiedObject(PhaseCopiedObject source, StrategyCopyContext context)
    {
        super(source, context);
        if (source != null && context != null)
            context.addDstCopy(source, this);
    }

    public Copyable newInstance(ComputeContext context)
    {
        return newInstance(StrategyCopyContext.of(context));
    }

    public void copy(CopySource source, ComputeContext context)
    {
        copy((CopyItem) source, StrategyCopyContext.of(context));
    }

    /**
     * Marks this object used in the table that holds it, so compacting the table keeps it.
     */
    public void setUsed()
    {
        setUsedIndexFlag();
    }

    /**
     * Ends the life of this object's members; see dispose.
     */
    public void disposeMembers()
    {
        dispose();
    }

    /**
     * The empty object of a copy.
     */
    protected abstract StrategyCopyable newInstanceEx(StrategyCopyContext context);

    /**
     * Carries out one phase of a copy of source into this object; subclasses handle their members
     * through the strategy's CopyMethods and then call this, which records this object as the copy
     * of source unless the phase disposes.
     */
    protected void runCopyPhase(CopyItem source, StrategyCopyContext context, CopyPhaseStrategy strategy)
    {
        if (!strategy.isDispose() && source != null && source != this)
            context.addDstCopy(source, this);
    }

    /**
     * The new object of a copy, with its members preallocated.
     */
    public StrategyCopyable newInstance(StrategyCopyContext context)
    {
        PhaseCopiedObject node = (PhaseCopiedObject) newInstanceEx(context);
        node.runCopyPhase(this, context, CopyPhaseStrategy.getNewInstanceMethodStrategy());
        return node;
    }

    public void copy(CopyItem source, StrategyCopyContext context)
    {
        runCopyPhase(source, context, CopyPhaseStrategy.getCopyMethodStrategy());
    }

    /**
     * Preallocates the members of this object for a copy of source.
     */
    public void preCopy(CopyItem source, StrategyCopyContext context)
    {
        runCopyPhase(source, context, CopyPhaseStrategy.getPreCopyMethodStrategy());
    }

    /**
     * The copy of this object in context; the first request makes it, records it and fills it.
     */
    public Object getDstCopy(ComputeContext context)
    {
        Object copy = context.getDstCopy(this);
        if (copy == null) {
            StrategyCopyContext ji = StrategyCopyContext.of(context);
            StrategyCopyable made = newInstance(ji);
            context.addDstCopy(this, made);
            made.copy(this, ji);
            copy = made;
        }
        return copy;
    }

    /**
     * Records dst as the copy of this object in context, letting each member record its own.
     */
    public void setDstCopy(PhaseCopiedObject dst, StrategyCopyContext context)
    {
        dst.runCopyPhase(this, context, CopyPhaseStrategy.getSetDstCopyMethodStrategy());
    }

    /**
     * Ends the life of this object's members.
     */
    public void dispose()
    {
        StrategyCopyContext context = new StrategyCopyContext();
        try {
            runCopyPhase(this, context, CopyPhaseStrategy.getDisposeMethodStrategy());
        } finally {
            context.release();
        }
    }

    /**
     * Fills this object from source (the StrategyCopyContext form; this overload settles which form a call with an
     * PhaseCopiedObject and a StrategyCopyContext means).
     */
    public void copy(PhaseCopiedObject source, StrategyCopyContext context)
    {
        copy((CopyItem) source, context);
    }
}
