package com.mirafen.util;

/**
 * What sorted lists compare their values in (the group whose collation and locales apply),
 * under the name that the filter and criteria code use.
 */
public class SortCompareContext extends CompareContext
{
    public SortCompareContext()
    {
    }

    public SortCompareContext(CellGroup group)
    {
        super(group);
    }
}
