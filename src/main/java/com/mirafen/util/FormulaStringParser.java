package com.mirafen.util;

/**
 * The string parser under the name that the formula parser of this part uses.
 */
public class FormulaStringParser extends GroupStringParser
{
    public FormulaStringParser(CellGroup group)
    {
        super(group);
    }
}
