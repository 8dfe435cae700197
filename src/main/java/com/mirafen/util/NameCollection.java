package com.mirafen.util;

/**
 * The names of a NameSpace, in the order they were added; iterable through ObjectArray.iterator.
 */
public class NameCollection extends ObjectArray implements Iterable
{
    public NameCollection(Class componentType)
    {
        super(componentType);
    }

    /**
     * How the elements of a name collection are copied.
     */
    public interface Strategy extends IndexedArray.Strategy
    {
    }
}
