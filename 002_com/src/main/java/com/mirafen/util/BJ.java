package com.mirafen.util;

/**
 * Base of the shared objects of the filter, pivot and chart code (column filters, data filters,
 * pivot ranges and rules, chart selections): each is copied once per context. sharedNewInstance
 * makes the empty copy and sharedCopy fills it; getDstCopy hands out the copy recorded in the
 * context, making it on first request, so every holder of this object gets the same copy.
 */
public abstract class BJ implements EB, CopyTarget
{
    protected BJ()
    {
    }

    /**
     * The empty copy of this object for context.
     */
    protected abstract EB sharedNewInstance(JI context);

    /**
     * Fills this object from source; subclasses copy their own state and call this, which records
     * this object as the copy of source.
     */
    protected void sharedCopy(W_2 source, JI context)
    {
        if (source != null && source != this)
            context.addDstCopy(source, this);
    }

    public EB newInstance(JI context)
    {
        return sharedNewInstance(context);
    }

    public void copy(W_2 source, JI context)
    {
        sharedCopy(source, context);
    }

    /**
     * The copy of this object in context. The first request makes it, records it and only then
     * fills it, so members that lead back to this object find the copy under way.
     */
    public DstCopy getDstCopy(ComputeContext context)
    {
        Object copy = context.getDstCopy(this);
        if (copy == null) {
            JI ji = JI.of(context);
            EB made = newInstance(ji);
            context.addDstCopy(this, made);
            made.copy(this, ji);
            copy = made;
        }
        return (DstCopy) copy;
    }

    /**
     * Gives back what this object holds; see V.
     */
    public void dispose()
    {
        V();
    }

    /**
     * What dispose gives back: subclasses release their members here. The base holds none.
     */
    protected void V()
    {
    }
}
