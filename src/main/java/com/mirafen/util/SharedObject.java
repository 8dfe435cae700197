package com.mirafen.util;

/**
 * Base of the objects that several owners share. Within one copy operation the object is copied
 * once: newInstance hands back the copy already recorded in the context, else sharedNewInstance
 * makes one, and copy records this object as the copy of the source before sharedCopy fills it,
 * so parts that point back at the source find this copy. The base shares the object itself:
 * unless a subclass makes a new instance, its copy is the same object.
 */
public abstract class SharedObject extends ArrayUtil implements Shareable, GroupObject, CopyableNode
{
    public SharedObject()
    {
    }

    /**
     * Copy constructor: records this object as the copy of src.
     */
    protected SharedObject(SharedObject src, ComputeContext context)
    {
        super(src, context);
        if (src != null && context != null)
            context.addDstCopy(src, this);
    }

    public Copyable newInstance(ComputeContext context)
    {
        Object copy = context != null ? context.getDstCopy(this) : null;
        if (copy != null)
            return (Copyable) copy;
        Copyable made = sharedNewInstance(context);
        if (context != null)
            context.addDstCopy(this, made);
        return made;
    }

    public void copy(CopySource source, ComputeContext context)
    {
        if (source != this) {
            if (context != null)
                context.addDstCopy(source, this);
            sharedCopy(source, context);
        }
    }

    protected Copyable sharedNewInstance(ComputeContext context)
    {
        return this;
    }

    /**
     * The base part of a copy: records this object as the copy of source.
     */
    protected void sharedCopy(CopySource source, ComputeContext context)
    {
        if (context != null)
            context.addDstCopy(source, this);
    }

    /**
     * The copy of this object in context; the first request makes it, records it and fills it.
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
     * Maps this object onto dst in the context, and its parts onto dst's parts.
     */
    public void setDstCopy(Shareable dst, ComputeContext context)
    {
        context.addDstCopy(this, dst);
        copyDstReferences(dst, context, true);
    }

    /**
     * Maps the parts of this object onto those of dst; the base has no parts.
     */
    protected void copyDstReferences(Shareable dst, ComputeContext context, boolean deep)
    {
    }

    /**
     * Drops what the object holds; the base holds nothing.
     */
    public void clear()
    {
    }

    /**
     * Trims spare storage; the base keeps none.
     */
    public void shrink()
    {
    }

    /**
     * Ends the object's life: by default it is cleared.
     */
    protected void destroy()
    {
        clear();
    }

    /**
     * Throws the CellException of error code.
     */
    protected void throwSXException(short code) throws com.mirafen.CellException
    {
        throw new com.mirafen.CellException(code);
    }

    /**
     * Throws the error of an argument that is not valid.
     */
    protected void throwBadArgument() throws com.mirafen.CellException
    {
        throw new BadArgumentException();
    }

    /**
     * Throws the error of a call that failed for no more particular reason.
     */
    protected void throwGeneral() throws com.mirafen.CellException
    {
        throw new GeneralException();
    }
}
