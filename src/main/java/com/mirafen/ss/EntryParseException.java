package com.mirafen.ss;

import com.mirafen.CellException;

/**
 * Thrown when a cell entry can't be read: a formula that does not parse where formulas are
 * required, or a text longer than a cell holds (32767 characters). FormulaParseException, the
 * parser's own, is one.
 */
public class EntryParseException extends CellException
{
    public static final CellException.EType eBadFormula = new CellException.EType(UiResources.class, 1073741831, (short) 2);
    public static final CellException.EType eStringTooLong = new CellException.EType(UiResources.class, 1073741831);

    public EntryParseException(CellException.EType type)
    {
        super(type);
    }
}
