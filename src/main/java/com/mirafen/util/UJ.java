package com.mirafen.util;

/**
 * The string parser under the name that the formula parser of this part uses.
 */
public class UJ extends VJ
{
    public UJ(CellGroup group)
    {
        super(group);
    }
}
