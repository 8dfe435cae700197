package com.mirafen.util;

/**
 * The string parser under the name that the formula parser of this part uses.
 */
public class FormulaStringParser extends VJ
{
    public FormulaStringParser(CellGroup group)
    {
        super(group);
    }
}
