package com.mirafen.util;

/**
 * A list of cell values that can be sorted by a collation.
 */
public class ObjectList extends ObjectArray
{
    private boolean sorted;

    public ObjectList(Class componentType)
    {
        super(componentType);
    }

    /**
     * Marks the list unsorted, or sorted as it stands.
     */
    public void setSorted(boolean sorted)
    {
        this.sorted = sorted;
    }

    /**
     * With sorted set, sorts the values by CellValue.compare under collation, in descending order
     * when descending is set; a stable sort keeps equal values in their order.
     */
    public void setSorted(boolean sorted, boolean descending, final Object collation)
    {
        if (sorted && getSize() > 1) {
            Object[] values = new Object[getSize()];
            System.arraycopy(getObjects(), 0, values, 0, values.length);
            final int sign = descending ? -1 : 1;
            java.util.Arrays.sort(values, new java.util.Comparator() {
                public int compare(Object a, Object b) {
                    if (a == null || b == null)
                        return a == b ? 0 : a == null ? 1 : -1;
                    return sign * ((CellValue) a).compare((CellValue) b, collation);
                }
            });
            System.arraycopy(values, 0, getObjects(), 0, values.length);
        }
        this.sorted = sorted;
    }
}
