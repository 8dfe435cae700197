package com.mirafen.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A list of strings, such as the names of the installed fonts: unique, it holds each string once;
 * sorted, it keeps them in order and finds them by binary search; ignoreCase, it compares them
 * without regard to case.
 */
public class StringList
{
    private final ArrayList<String> strings = new ArrayList<>();
    private final boolean unique;
    private final boolean sorted;
    private final Comparator<String> order;

    /**
     * @param initial strings to start with, or null
     */
    public StringList(String[] initial, boolean unique, boolean sorted, boolean ignoreCase)
    {
        this.unique = unique;
        this.sorted = sorted;
        this.order = ignoreCase ? String.CASE_INSENSITIVE_ORDER : Comparator.naturalOrder();
        if (initial != null)
            for (String s : initial)
                add(s);
    }

    public int getSize()
    {
        return strings.size();
    }

    public String getString(int pos)
    {
        return strings.get(pos);
    }

    public void clear()
    {
        strings.clear();
    }

    /**
     * The position of s, or a negative number when the list does not hold it; in a sorted list
     * that number is -(insertion point) - 1.
     */
    public int find(String s)
    {
        if (sorted)
            return Collections.binarySearch(strings, s, order);
        for (int i = 0; i < strings.size(); i++)
            if (order.compare(strings.get(i), s) == 0)
                return i;
        return -1;
    }

    /**
     * Adds s and returns its position; a unique list that holds s already returns that position.
     */
    public int add(String s)
    {
        int pos = unique || sorted ? find(s) : -1;
        if (pos >= 0 && unique)
            return pos;
        int at = sorted ? (pos >= 0 ? pos : -(pos + 1)) : strings.size();
        strings.add(at, s);
        return at;
    }
}
