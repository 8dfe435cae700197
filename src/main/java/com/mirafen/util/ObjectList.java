package com.mirafen.util;

/**
 * A list of cell values that can be sorted by a collation.
 */
public class ObjectList extends ObjectArray
{
    private boolean sorted;
    /** The collation of the last sort, which findItem searches by. */
    private Object collation;
    /** Whether the last sort was in descending order. */
    private boolean descending;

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
        this.collation = collation;
        this.descending = descending;
    }

    public int addItem(CellValue value)
    {
        sorted = false;
        return add(value);
    }

    /**
     * The index of the first value that compares equal to value, or -1; a sorted list is searched
     * by halves.
     */
    public int findItem(CellValue value)
    {
        if (!sorted) {
            for (int i = 0; i < getSize(); i++) {
                if (getObjectFast(i) != null && value.compare((CellValue) getObjectFast(i), collation) == 0)
                    return i;
            }
            return -1;
        }
        int lo = 0, hi = getSize() - 1, found = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int c = getObjectFast(mid) == null ? 1 : (descending ? -1 : 1) * ((CellValue) getObjectFast(mid)).compare(value, collation);
            if (c < 0) {
                lo = mid + 1;
            } else {
                if (c == 0)
                    found = mid;
                hi = mid - 1;
            }
        }
        return found;
    }
}
