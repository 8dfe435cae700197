package com.mirafen.ss;

import com.mirafen.CellException;

/**
 * Thrown when a formula's text or tokens can't be parsed; the type names what was wrong. Each type
 * takes its message from UiResources under its numeric key.
 */
public class FormulaParseException extends EntryParseException
{
    public static final CellException.EType eGeneric = new CellException.EType(UiResources.class, 1073741831);
    public static final CellException.EType eBadFormula = EntryParseException.eBadFormula;
    public static final CellException.EType eBadRC = new CellException.EType(UiResources.class, 1073741853, (short) 3);

    public FormulaParseException(CellException.EType type)
    {
        super(type);
    }

    /**
     * Without an argument, eGeneric is used.
     */
    public FormulaParseException()
    {
        this(eGeneric);
    }
}
