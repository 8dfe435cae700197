package com.mirafen.util;

/**
 * A locale's string comparison under the name that the pivot cache, pivot range and criteria
 * code hold it by: the StringComparator that LocaleUtils hands out is one.
 */
public interface StringComparison
{
    /**
     * Compares the first count1 characters of s1 with the first count2 of s2: negative, zero or
     * positive as s1 sorts before, with or after s2.
     */
    int compare(char[] s1, int count1, char[] s2, int count2, boolean ignoreCase);

    /**
     * Keeps the first length chars of text as the criterion that cells are compared with; true
     * when there is one.
     */
    boolean preparse(char[] text, int length, boolean ignoreCase);
}
