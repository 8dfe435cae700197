package com.mirafen.util;

/**
 * An object that is copied once per ComputeContext: the context remembers its copy, and later
 * requests for it in the same context get that copy back.
 */
public interface CopyTarget extends DstCopy {

    default boolean hasDstCopy(ComputeContext context) {
        return context.hasDstCopy(this);
    }

    /**
     * The copy recorded in context, made and recorded first when there is none.
     */
    default DstCopy getDstCopy(ComputeContext context) {
        Object copy = context.getDstCopy(this);
        if (copy == null) {
            copy = clone(context);
            context.addDstCopy(this, copy);
        }
        return (DstCopy) copy;
    }
}
