package com.mirafen.util;

/**
 * Sorts arrays by a Utilities.Comparator; equal elements keep their order.
 */
public final class Sorter
{
    private Sorter()
    {
    }

    public static void sort(Object[] array, final Utilities.Comparator comparator)
    {
        java.util.Arrays.sort(array, new java.util.Comparator() {
            public int compare(Object o1, Object o2) {
                return comparator.compare(o1, o2);
            }
        });
    }
}
