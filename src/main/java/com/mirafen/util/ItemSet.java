package com.mirafen.util;

/**
 * Checks on the names of the items of a set.
 */
public interface ItemSet
{
    /**
     * Whether s is null or empty, or blank when trim is set.
     */
    static boolean isNullOrEmpty(String s, boolean trim)
    {
        return StringUtil.isNullOrEmpty(s, trim);
    }
}
