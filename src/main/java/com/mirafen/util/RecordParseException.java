package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when a record cannot be parsed.
 */
public class RecordParseException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;

    public RecordParseException()
    {
        this(eGeneric);
    }

    public RecordParseException(EType type)
    {
        super(type);
    }
}
