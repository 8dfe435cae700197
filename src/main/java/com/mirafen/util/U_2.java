package com.mirafen.util;

/**
 * What sorted lists compare their values in (the group whose collation and locales apply),
 * under the name that the filter and criteria code use.
 */
public class U_2 extends CompareContext
{
    public U_2()
    {
    }

    public U_2(CellGroup group)
    {
        super(group);
    }
}
