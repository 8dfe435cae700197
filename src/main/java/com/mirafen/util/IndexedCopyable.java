package com.mirafen.util;

/**
 * An element of an IndexedArray whose index may be fixed: isCopyIndex says that its copy must
 * stand at the same index.
 */
public interface IndexedCopyable
{
    boolean isCopyIndex();

    /**
     * Copies the references, then lets copyElements settle the elements.
     */
    abstract class ArrayStrategy implements IndexedArray.Strategy
    {
        public IndexedArray.Strategy getInstanceCopy()
        {
            return this;
        }

        public void shallowCopy(Object[] src, Object[] dst, int length, IndexedArray array, int offset, UndoContext undoContext)
        {
            System.arraycopy(src, 0, dst, 0, length);
            copyElements((IndexedCopyable[]) src, (IndexedCopyable[]) dst, length, undoContext);
        }

        /**
         * Settles each destination element after the references were copied.
         */
        protected abstract void copyElements(IndexedCopyable[] src, IndexedCopyable[] dst, int length, UndoContext undoContext);
    }
}
