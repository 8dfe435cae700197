package com.mirafen.util;

/**
 * A SharedArray whose elements are addressed by index in the file formats, so it holds at most
 * maxSize of them.
 */
public class IndexedArray extends SharedArray
{
    private final int maxSize;

    public IndexedArray(Class componentType)
    {
        this(componentType, Integer.MAX_VALUE);
    }

    public IndexedArray(Class componentType, int maxSize)
    {
        super(componentType);
        this.maxSize = maxSize;
    }

    /**
     * Adds element and returns its index; past maxSize elements nothing is added and -1 comes
     * back.
     */
    public int add(Object element)
    {
        return getSize() < maxSize ? super.add(element) : -1;
    }

    /**
     * How the elements of an indexed array are copied.
     */
    public interface Strategy
    {
        Strategy getInstanceCopy();

        void shallowCopy(Object[] src, Object[] dst, int length, IndexedArray array, int offset, UndoContext undoContext);
    }
}
