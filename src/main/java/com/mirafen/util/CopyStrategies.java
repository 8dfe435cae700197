package com.mirafen.util;

/**
 * The array strategy for arrays of Copyable elements, written against ComputeContext: a shallow
 * copy takes the elements' recorded copies, a deep copy makes new elements of the sources'
 * classes and fills them. The ObjectArray strategy methods, which take an UndoContext, lead to
 * these.
 */
public class CopyStrategies {

    public static class ArrayStrategy extends ObjectArray.StrategyImpl {

        public ObjectArray.Strategy getInstanceCopy() {
            return this;
        }

        public int pickSize(int srcSize, int dstSize, ComputeContext context) {
            return srcSize;
        }

        /**
         * Each slot takes the copy of its source element that the context holds, else the element
         * itself.
         */
        public void shallowCopy(Object[] src, Object[] dst, int count, CopyDescriptor array, int dstSize, ComputeContext context) {
            for (int i = 0; i < count; i++)
                dst[i] = src[i] != null && context != null && context.hasDstCopy(src[i]) ? context.getDstCopy(src[i]) : src[i];
        }

        /**
         * Makes the destination elements: a slot already holding an element of the source's class
         * keeps it, others get a new instance; null sources give null.
         */
        public void deepNewInstance(Object[] src, Object[] dst, int count, CopyDescriptor array, int dstSize, ComputeContext context) {
            for (int i = 0; i < count; i++) {
                Object s = src[i];
                if (s == null)
                    dst[i] = null;
                else if (dst[i] == null || dst[i].getClass() != s.getClass())
                    dst[i] = ((Copyable) s).newInstance(context);
            }
        }

        /**
         * Makes the destination elements and fills each from its source.
         */
        public void deepCopy(Object[] src, Object[] dst, int count, CopyDescriptor array, int dstSize, ComputeContext context) {
            deepNewInstance(src, dst, count, array, dstSize, context);
            for (int i = 0; i < count; i++)
                if (src[i] != null)
                    ((Copyable) dst[i]).copy((CopySource) src[i], context);
        }

        // the ObjectArray.Strategy methods

        public int pickSize(int srcSize, int dstSize, UndoContext undoContext) {
            return pickSize(srcSize, dstSize, (ComputeContext) undoContext);
        }

        public void shallowCopy(Object[] src, Object[] dst, int count, ObjectArray array, int dstSize, UndoContext undoContext) {
            shallowCopy(src, dst, count, array instanceof CopyDescriptor ? (CopyDescriptor) array : null, dstSize, (ComputeContext) undoContext);
        }

        public void deepCopy(Object[] src, Object[] dst, int count, ObjectArray array, int dstSize, UndoContext undoContext) {
            deepCopy(src, dst, count, array instanceof CopyDescriptor ? (CopyDescriptor) array : null, dstSize, (ComputeContext) undoContext);
        }
    }
}
