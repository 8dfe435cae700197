/*
 * Supplies the array strategy used when arrays of index-aware copyable elements are copied:
 * shallowCopy fills a destination array with each element's destination copy, then copyElements
 * checks or clears each slot by the element's isCopyIndex flag.
 */
package com.mirafen.util;

public interface IndexedCopyableElement
    extends CopyableElement, IndexedCopyable
{
    /**
     * A single shared strategy instance, although getInstanceCopy still hands out a fresh one.
     */
    public final ArrayStrategy s_arrayStrategy = new ArrayStrategy();

    /**
     * Whether the element keeps its index in a copy, so that its copy stands in the same slot.
     */
    boolean isCopyIndex();

    class ArrayStrategy extends IndexedCopyable. ArrayStrategy
            implements NameCollection.Strategy
    {
        public IndexedArray.Strategy getInstanceCopy()
            { return new ArrayStrategy(); }

        public void shallowCopy(Object[] src, Object[] dst, int length, IndexedArray array,
                                int offset, UndoContext undoContext)
        {
            final IndexedCopyableElement[] srcElms = (IndexedCopyableElement[])src;
            for (int index = 0; index < length; index++) {
                final IndexedCopyableElement srcElm = srcElms[index];
                final Object dstElm;
                // Null slots stay null, so gaps in the source array carry over to the destination.
                if (srcElm != null)
                    dstElm = srcElm.getDstCopy(undoContext);
                else
                    dstElm = null;
                dst[index] = dstElm;
            }
        }

        protected void copyElements(IndexedCopyable[] src, IndexedCopyable[] dst, int length, UndoContext undoContext)
        {
            final IndexedCopyableElement[] srcElms = (IndexedCopyableElement[])src;
            for (int n = 0; n < length; n++) {
                // Every source slot below length must be non-null here; an index-keeping element's
                // copy must already sit in the same slot or an AssertionError is thrown, and other
                // slots are cleared.
                if (srcElms[n].isCopyIndex() && srcElms[n].getDstCopy(undoContext) != dst[n])
                    throw new AssertionError();
                if (!srcElms[n].isCopyIndex())
                    dst[n] = null;
            }
        }
    }
}
