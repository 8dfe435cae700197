package com.mirafen.util;

/**
 * An entry of a table of distinct records (borders, fills) that a writer collects: compare gives
 * 0 for an entry with the same content, and equals follows it.
 */
public abstract class ComparableEntry implements ArrayValue {

    public abstract int compare(ArrayValue value);

    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && compare((ArrayValue) o) == 0;
    }

    /**
     * The same for all entries of a class, as compare decides equality of content that a hash of
     * it would have to follow.
     */
    public int hashCode() {
        return getClass().hashCode();
    }
}
