package com.mirafen.util;

/**
 * A value that keeps one copy per copy operation: getDstCopy gives the copy of this object that
 * the UndoContext holds.
 */
public interface Persistable extends ArrayValue
{
    Persistable getDstCopy(UndoContext undoContext);

    /**
     * Array strategy for elements that are copied once per operation: a shallow copy points each
     * slot at the copy of its source element, a deep copy clones each element.
     */
    class ArrayStrategy extends ObjectArray.StrategyImpl
    {
        public void shallowCopy(Object[] src, Object[] dst, int count, ObjectArray srcArray, int dstSize, UndoContext undoContext)
        {
            for (int i = 0; i < count; i++)
                dst[i] = src[i] == null ? null : ((Persistable) src[i]).getDstCopy(undoContext);
        }

        public void deepCopy(Object[] src, Object[] dst, int count, ObjectArray srcArray, int dstSize, UndoContext undoContext)
        {
            for (int i = 0; i < count; i++)
                dst[i] = src[i] == null ? null : ((ArrayValue) src[i]).clone(undoContext);
        }
    }
}
