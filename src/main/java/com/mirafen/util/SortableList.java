package com.mirafen.util;

/**
 * A list of items that can be kept sorted (an ObjectList), under the name that the filter and
 * criteria code use for their unique values and records: findItem finds an item equal to the one
 * given, addItem adds one (at its place in the order when the list is sorted; a list that allows
 * no duplicates keeps the item it holds). Values compare by CellValue.compare in the collation
 * given to setSorted, other Comparable items by compareTo, anything else by equals.
 *
 * The list also serves as a table of names to numbers: addEntry(name, value) adds an entry, get(name)
 * finds its number, or invalidValue() for a name it does not hold.
 */
public class SortableList extends ObjectList
{
    private boolean allowDuplicates = true;
    private boolean keepSorted;
    private boolean descending;
    private Object collation;

    /**
     * A table of names to numbers.
     */
    public SortableList()
    {
        this(Entry.class);
        setSorted(true, false, null);
    }

    public SortableList(Class componentType)
    {
        super(componentType);
    }

    public void setAllowDuplicates(boolean allowDuplicates)
    {
        this.allowDuplicates = allowDuplicates;
    }

    public void setSorted(boolean sorted)
    {
        setSorted(sorted, descending, collation);
    }

    /**
     * With sorted set, sorts the items and keeps them in order from then on.
     */
    public void setSorted(boolean sorted, boolean descending, Object collation)
    {
        this.keepSorted = sorted;
        this.descending = descending;
        this.collation = collation;
        super.setSorted(false);
        if (sorted && getSize() > 1) {
            Object[] items = new Object[getSize()];
            System.arraycopy(getObjects(), 0, items, 0, items.length);
            java.util.Arrays.sort(items, this::compareItems);
            System.arraycopy(items, 0, getObjects(), 0, items.length);
        }
    }

    /**
     * Negative, zero or positive as a sorts before, with or after b; null items sort last.
     */
    protected int compareItems(Object a, Object b)
    {
        if (a == null || b == null)
            return a == b ? 0 : a == null ? 1 : -1;
        int result;
        if (a instanceof Entry && b instanceof Entry) {
            String k1 = ((Entry) a).key, k2 = ((Entry) b).key;
            result = isCaseSensitive() ? k1.compareTo(k2) : k1.compareToIgnoreCase(k2);
        } else if (a instanceof CellValue && b instanceof CellValue)
            result = ((CellValue) a).compare((CellValue) b, collation);
        else if (a instanceof Comparable)
            result = ((Comparable) a).compareTo(b);
        else
            return a.equals(b) ? 0 : 1;
        return descending ? -result : result;
    }

    private boolean isOrdered(Object item)
    {
        return item instanceof Entry || item instanceof CellValue || item instanceof Comparable;
    }

    /**
     * The position of an item equal to item, or -1.
     */
    public int findItem(Object item)
    {
        int n = getSize();
        if (keepSorted && isOrdered(item)) {
            int low = 0, high = n - 1;
            while (low <= high) {
                int mid = (low + high) >>> 1;
                int c = compareItems(getObjectFast(mid), item);
                if (c < 0)
                    low = mid + 1;
                else if (c > 0)
                    high = mid - 1;
                else
                    return mid;
            }
            return -1;
        }
        for (int i = 0; i < n; i++)
            if (compareItems(getObjectFast(i), item) == 0)
                return i;
        return -1;
    }

    /**
     * Adds item and returns its position: in a sorted list at its place in the order, after the
     * items equal to it; a list that allows no duplicates returns the position of the equal item
     * it holds instead.
     */
    public int addItem(Object item)
    {
        if (!allowDuplicates) {
            int found = findItem(item);
            if (found >= 0)
                return found;
        }
        if (!keepSorted || !isOrdered(item))
            return add(item);
        int at = getSize();
        while (at > 0 && compareItems(getObjectFast(at - 1), item) > 0)
            at--;
        insert(item, at);
        return at;
    }

    public int findItem(CellValue value)
    {
        return findItem((Object) value);
    }

    public int addItem(CellValue value)
    {
        return addItem((Object) value);
    }

    /**
     * Makes this list hold src's items (their copies in context) and take over its order.
     */
    public void copy(SortableList src, StrategyCopyContext context)
    {
        copy((ArrayValue) src, (UndoContext) context);
        allowDuplicates = src.allowDuplicates;
        keepSorted = src.keepSorted;
        descending = src.descending;
        collation = src.collation;
    }

    // ---- table of names to numbers ----

    /**
     * One name of the table with its number.
     */
    public static final class Entry
    {
        final String key;
        final int value;

        Entry(String key, int value)
        {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * What get returns for a name the table does not hold.
     */
    public int invalidValue()
    {
        return -1;
    }

    /**
     * Whether names differ by case.
     */
    public boolean isCaseSensitive()
    {
        return true;
    }

    /**
     * Adds name with its number to the table.
     */
    protected void addEntry(String name, int value)
    {
        addItem(new Entry(name, value));
    }

    /**
     * The number of name, or invalidValue() when the table does not hold it.
     */
    public int get(String name)
    {
        int pos = findItem(new Entry(name, 0));
        return pos >= 0 ? ((Entry) getObjectFast(pos)).value : invalidValue();
    }
}
