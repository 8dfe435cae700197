package com.mirafen.util;

/**
 * The copy context under the name that the CopyPhaseStrategy copy strategies and the sharedCopy methods of the
 * chart, filter and pivot code use. It is an UndoContext, so one context serves both forms; a
 * context of another class is reached through {@link #of(ComputeContext)}, which hands back a StrategyCopyContext
 * that reads and records everything in the context it stands for.
 */
public class StrategyCopyContext extends UndoContext
{
    /** The context this one stands for, or null when it keeps its own copies. */
    private final ComputeContext target;

    public StrategyCopyContext()
    {
        target = null;
    }

    /**
     * A context for a copy made on behalf of source; the hint and subset are taken over.
     */
    public StrategyCopyContext(StrategyCopyContext source)
    {
        super(source);
        target = null;
    }

    /**
     * A StrategyCopyContext that stands for target: undo mode, hint, subset and recorded copies are target's.
     */
    protected StrategyCopyContext(ComputeContext target, boolean standIn)
    {
        super(target);
        this.target = target;
    }

    /**
     * context itself when it is a StrategyCopyContext, else a StrategyCopyContext (a NodeCopyContext) standing for it; null for null.
     */
    public static StrategyCopyContext of(ComputeContext context)
    {
        if (context == null || context instanceof StrategyCopyContext)
            return (StrategyCopyContext) context;
        return new NodeCopyContext(context, true);
    }

    public boolean isUndoSave()
    {
        return target != null ? target.isUndoSave() : super.isUndoSave();
    }

    public boolean isUndoRollback()
    {
        return target != null ? target.isUndoRollback() : super.isUndoRollback();
    }

    public int getHint()
    {
        return target != null ? target.getHint() : super.getHint();
    }

    public void setHint(int hint)
    {
        if (target != null)
            target.setHint(hint);
        else
            super.setHint(hint);
    }

    public Object getSubset()
    {
        return target != null ? target.getSubset() : super.getSubset();
    }

    public void setSubset(Object subset)
    {
        if (target != null)
            target.setSubset(subset);
        else
            super.setSubset(subset);
    }

    public int addDstCopy(Object src, Object dst)
    {
        return target != null ? target.addDstCopy(src, dst) : super.addDstCopy(src, dst);
    }

    public void setDstCopy(Object src, Object dst)
    {
        if (target != null)
            target.setDstCopy(src, dst);
        else
            super.setDstCopy(src, dst);
    }

    public boolean isValidCopyHandle(int handle)
    {
        return target != null ? target.isValidCopyHandle(handle) : super.isValidCopyHandle(handle);
    }

    public Object getDstCopy(int handle, Object src)
    {
        return target != null ? target.getDstCopy(handle, src) : super.getDstCopy(handle, src);
    }

    public Object getDstCopy(Object src)
    {
        return target != null ? target.getDstCopy(src) : super.getDstCopy(src);
    }

    public boolean hasDstCopy(Object src)
    {
        return target != null ? target.hasDstCopy(src) : super.hasDstCopy(src);
    }
}
