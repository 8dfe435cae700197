package com.mirafen.ss;

import com.mirafen.CellException;

/**
 * Thrown when a cell entry can't be read: a formula that does not parse where formulas are
 * required, or a text longer than a cell holds (32767 characters).
 */
public class EntryParseException extends FormulaParseException
{
    public static final CellException.EType eBadFormula = FormulaParseException.eBadFormula;
    public static final CellException.EType eStringTooLong = new CellException.EType(UiResources.class, 1073741831);

    public EntryParseException(CellException.EType type)
    {
        super(type);
    }
}
