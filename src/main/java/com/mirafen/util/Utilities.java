package com.mirafen.util;

/**
 * Null-safe copy helpers for the fields of copied objects.
 */
public class Utilities
{
    /**
     * An order of objects, as the sheet index order of Helpers.
     */
    public interface Comparator
    {
        int compare(Object o1, Object o2);
    }

    /**
     * A copy of obj made in context: an array is copied element by element, a Copyable cloned,
     * anything else shared; null stays null.
     */
    public static Object clone(Object obj, ComputeContext context)
    {
        if (obj instanceof Object[]) {
            Object[] src = (Object[]) obj;
            Object[] dst = (Object[]) java.lang.reflect.Array.newInstance(src.getClass().getComponentType(), src.length);
            for (int i = 0; i < src.length; i++)
                dst[i] = clone(src[i], context);
            return dst;
        }
        if (obj instanceof Copyable)
            return ((Copyable) obj).clone(context);
        return obj;
    }

    /**
     * The copy of obj in context: the one recorded, else the one a CopyTarget makes; an object
     * that was not copied, or with no context, stays itself.
     */
    public static Object getDstCopy(Object obj, ComputeContext context)
    {
        // Without a context nothing is being copied, so obj stands for itself.
        if (obj == null || context == null)
            return obj;
        Object copy = context.getDstCopy(obj);
        if (copy != null)
            return copy;
        if (obj instanceof CopyTarget)
            return ((CopyTarget) obj).getDstCopy(context);
        return obj;
    }

    public static int[] clone(int[] array)
    {
        return ArrayUtil.clone(array);
    }

    public static Copyable newInstance(Copyable src, ComputeContext context)
    {
        return src == null ? null : src.newInstance(context);
    }

    /**
     * A new array holding the same elements.
     */
    public static Object[] shallowClone(Object[] array, ComputeContext context)
    {
        return array == null ? null : array.clone();
    }
}
