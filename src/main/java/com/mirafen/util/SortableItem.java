package com.mirafen.util;

/**
 * An element of an ItemTable: items are kept in the order that compare gives.
 */
public abstract class SortableItem extends ObjectBase
{
    /**
     * Negative, zero or positive as this item sorts before, with or after obj.
     */
    public abstract int compare(ArrayValue obj, Comparator comparator);
}
