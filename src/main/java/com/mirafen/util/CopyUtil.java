package com.mirafen.util;

/**
 * Static helpers of copies: finding or making the copy of an object in a ComputeContext.
 */
public class CopyUtil {

    /**
     * The copy of src in context: null for null, the copy a CopyTarget or the context already
     * holds, else a clone of a Copyable recorded in the context. Anything else is shared.
     */
    public static Object getDstCopy(Object src, ComputeContext context) {
        if (src == null)
            return null;
        if (src instanceof CopyTarget)
            return ((CopyTarget) src).getDstCopy(context);
        Object copy = context.getDstCopy(src);
        if (copy != null)
            return copy;
        if (!(src instanceof Copyable))
            return src;
        copy = ((Copyable) src).clone(context);
        context.addDstCopy(src, copy);
        return copy;
    }

    /**
     * Records dst as the copy of src in context; a null side records nothing.
     */
    public static void setDstCopy(Object dst, Object src, ComputeContext context) {
        if (dst != null && src != null)
            context.addDstCopy(src, dst);
    }

    /**
     * A new empty instance of src for context, or null for null.
     */
    public static Copyable newInstance(Copyable src, ComputeContext context) {
        return src == null ? null : src.newInstance(context);
    }

    /**
     * A filled copy of src, or null for null.
     */
    public static Copyable clone(Copyable src, ComputeContext context) {
        return src == null ? null : src.clone(context);
    }
}
