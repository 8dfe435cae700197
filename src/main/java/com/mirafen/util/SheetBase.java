package com.mirafen.util;

/**
 * Base of the sheets of the com.mirafen.ss model: a sheet is copied once per operation, newInstanceEx makes
 * the empty copy, and copyEx carries out one phase of a copy member by member.
 */
public abstract class SheetBase extends SharedObject
{
    protected SheetBase()
    {
    }

    protected SheetBase(SheetBase src, ComputeContext context)
    {
        super(src, context);
    }

    /**
     * The empty sheet of a copy.
     */
    protected abstract Copyable newInstanceEx(ComputeContext context);

    /**
     * The empty sheet, with the members that the new-instance phase of copyEx makes.
     */
    protected Copyable sharedNewInstance(ComputeContext context)
    {
        SheetBase copy = (SheetBase) newInstanceEx(context);
        copy.copyEx(this, CopyRequest.of(context), CopyPhaseStrategy.getNewInstanceMethodStrategy());
        return copy;
    }

    /**
     * The copy phase of copyEx, member by member.
     */
    protected void sharedCopy(CopySource source, ComputeContext context)
    {
        super.sharedCopy(source, context);
        copyEx((Copyable) source, CopyRequest.of(context), CopyPhaseStrategy.getCopyMethodStrategy());
    }

    /**
     * The base part of one phase of a copy of source: the copy and set-copy phases record this
     * sheet as source's copy, the dispose phase clears it.
     */
    protected void copyEx(Copyable source, CopyRequest request, CopyOperation op)
    {
        if (op.isDispose())
            clear();
        else if ((op.isCopy() || op.isSetDstCopy()) && source != this)
            request.addDstCopy(source, this);
    }
}
