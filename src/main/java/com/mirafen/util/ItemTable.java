package com.mirafen.util;

/**
 * SortableItems kept in sorted order, so findItem finds one by binary search.
 */
public class ItemTable extends ObjectArray
{
    /**
     * A table of items of componentType; without one, of SortableItem.
     */
    public ItemTable(Class componentType)
    {
        super(componentType != null ? componentType : SortableItem.class);
    }

    /**
     * The index of the item that compares equal to probe, or -1.
     */
    public int findItem(SortableItem probe)
    {
        int i = search(probe);
        return i >= 0 ? i : -1;
    }

    /**
     * Inserts item at its place in the order and returns its index.
     */
    public int addItem(SortableItem item)
    {
        int i = search(item);
        if (i < 0)
            i = -(i + 1);
        insert(item, i);
        return i;
    }

    /**
     * The index of an item equal to key, or -(insertion point + 1).
     */
    private int search(SortableItem key)
    {
        int lo = 0, hi = getSize() - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int c = ((SortableItem) getObjectFast(mid)).compare(key, null);
            if (c < 0)
                lo = mid + 1;
            else if (c > 0)
                hi = mid - 1;
            else
                return mid;
        }
        return -(lo + 1);
    }
}
