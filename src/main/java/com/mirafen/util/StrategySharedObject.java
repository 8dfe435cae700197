package com.mirafen.util;

/**
 * A SharedObject written in the StrategyCopyContext form, the base of the shared objects of the filter, pivot and
 * chart code (column filters, data filters, pivot ranges and rules, chart selections): each is
 * copied once per context. sharedNewInstance(StrategyCopyContext) makes the empty copy and sharedCopy(CopyItem, StrategyCopyContext)
 * fills it; the ComputeContext forms of SharedObject run through them, so a copy started from
 * either side runs the same code.
 */
public abstract class StrategySharedObject extends SharedObject implements StrategyCopyable
{
    protected StrategySharedObject()
    {
    }

    /**
     * Copy constructor: records this object as the copy of source.
     */
    protected StrategySharedObject(StrategySharedObject source, StrategyCopyContext context)
    {
        super(source, context);
    }

    /**
     * The empty copy of this object for context. Subclasses written in either form override
     * theirs; without an override the object is shared, its copy being itself.
     */
    protected StrategyCopyable sharedNewInstance(StrategyCopyContext context)
    {
        return (StrategyCopyable) super.sharedNewInstance((ComputeContext) context);
    }

    /**
     * Fills this object from source; subclasses copy their own state and call this, which records
     * this object as the copy of source.
     */
    protected void sharedCopy(CopyItem source, StrategyCopyContext context)
    {
        super.sharedCopy((CopySource) source, (ComputeContext) context);
    }

    protected Copyable sharedNewInstance(ComputeContext context)
    {
        return sharedNewInstance(StrategyCopyContext.of(context));
    }

    protected void sharedCopy(CopySource source, ComputeContext context)
    {
        sharedCopy((CopyItem) source, StrategyCopyContext.of(context));
    }

    public StrategyCopyable newInstance(StrategyCopyContext context)
    {
        return (StrategyCopyable) newInstance((ComputeContext) context);
    }

    public void copy(CopyItem source, StrategyCopyContext context)
    {
        copy((CopySource) source, (ComputeContext) context);
    }

    /**
     * The copy of this object in context. The first request makes it (recording it in the context
     * before it is filled, so members that lead back to this object find the copy under way) and
     * fills it.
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
     * Gives back what this object holds; see disposeMembers.
     */
    protected void dispose()
    {
        disposeMembers();
    }

    /**
     * What dispose gives back: subclasses release their members here. The base holds none.
     */
    protected void disposeMembers()
    {
        destroy();
    }

    /**
     * Fills this object from source (the StrategyCopyContext form; this overload settles which form a call with a
     * StrategySharedObject and a StrategyCopyContext means).
     */
    public void copy(StrategySharedObject source, StrategyCopyContext context)
    {
        copy((CopyItem) source, context);
    }
}
