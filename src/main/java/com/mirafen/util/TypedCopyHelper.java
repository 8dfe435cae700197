package com.mirafen.util;

/**
 * The copy helpers of the CopyPhaseStrategy copy strategies: the CopyHelper statics, and the typed forms that the
 * strategies call for CopyItem, DeepCopyable, SharedConst, SharedInPlaceCopyable, CopyableCollection and BorrowedCollection members and arrays.
 */
public class TypedCopyHelper extends CopyHelper
{
    /**
     * Empties obj, a DeepCopyable, CopyableCollection or CopyableNode being disposed of; anything else holds nothing to
     * give back.
     */
    public static void dispose(Object obj, StrategyCopyContext context)
    {
        if (obj instanceof DeepCopyable)
            ((DeepCopyable) obj).clear();
        else if (obj instanceof CopyableCollection)
            ((CopyableCollection) obj).clear();
        else if (obj instanceof CopyableNode)
            ((CopyableNode) obj).clear();
    }

    /**
     * Disposes of each element of objs; a null array is skipped.
     */
    public static void dispose(Object[] objs, StrategyCopyContext context)
    {
        if (objs == null)
            return;
        for (int i = 0; i < objs.length; i++)
            dispose(objs[i], context);
    }

    /**
     * A new empty instance of src for context, or null for null.
     */
    public static DeepCopyable newInstance(DeepCopyable src, StrategyCopyContext context)
    {
        return src == null ? null : (DeepCopyable) src.newInstance(context);
    }

    /**
     * A filled copy of src, or null for null.
     */
    public static CopyItem clone(CopyItem src, StrategyCopyContext context)
    {
        if (src == null)
            return null;
        if (src instanceof CopyableCollection)
            return ((CopyableCollection) src).clone(context);
        return (CopyItem) ((Copyable) src).clone((ComputeContext) context);
    }

    public static int[] clone(int[] src)
    {
        return src == null ? null : src.clone();
    }

    /**
     * Records dst as the copy of src in context; a null src records nothing.
     */
    public static void setDstCopy(SharedInPlaceCopyable src, SharedInPlaceCopyable dst, StrategyCopyContext context)
    {
        if (src != null)
            src.setDstCopy(dst, context);
    }

    /**
     * Records dst as the copy of src in context; a null src records nothing.
     */
    public static void setDstCopy(BorrowedCollection src, BorrowedCollection dst, StrategyCopyContext context)
    {
        if (src != null)
            src.setDstCopy(dst, context);
    }

    /**
     * Disposes of dst and returns a filled copy of src (null for null).
     */
    public static SharedInPlaceCopyable makeCloneAndDispose(SharedInPlaceCopyable src, SharedInPlaceCopyable dst, StrategyCopyContext context)
    {
        dispose(dst, context);
        return (SharedInPlaceCopyable) clone((CopyItem) src, context);
    }

    /**
     * Disposes of dsts and returns an array of the same class as srcs holding a copy of each
     * element (null for a null srcs).
     */
    public static CopyItem[] cloneAndDispose(CopyItem[] srcs, CopyItem[] dsts, StrategyCopyContext context)
    {
        dispose(dsts, context);
        if (srcs == null)
            return null;
        CopyItem[] result = srcs.clone();
        for (int i = 0; i < srcs.length; i++)
            result[i] = clone(srcs[i], context);
        return result;
    }

    /**
     * The copy of the shared src in context (made and recorded on first use); null for null.
     */
    public static SharedConst getDstCopy(SharedConst src, StrategyCopyContext context)
    {
        return src == null ? null : (SharedConst) src.getDstCopy(context);
    }

    /**
     * An array of the same class as srcs holding the copy of each shared element in context
     * (null for a null srcs).
     */
    public static SharedConst[] shallowClone(SharedConst[] srcs, StrategyCopyContext context)
    {
        if (srcs == null)
            return null;
        SharedConst[] result = srcs.clone();
        for (int i = 0; i < srcs.length; i++)
            result[i] = getDstCopy(srcs[i], context);
        return result;
    }

    /**
     * Fills dsts with srcs' elements, each as its copy in context when it has one there, else the
     * element itself; as many as both arrays hold.
     */
    public static void shallowCopy(Object[] srcs, Object[] dsts, StrategyCopyContext context)
    {
        int n = Math.min(srcs.length, dsts.length);
        for (int i = 0; i < n; i++) {
            Object copy = srcs[i] != null ? context.getDstCopy(srcs[i]) : null;
            dsts[i] = copy != null ? copy : srcs[i];
        }
    }
}
