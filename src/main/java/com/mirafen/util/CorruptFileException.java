/*
 * Signals damaged file content, carrying an EType (the generic one unless the caller names
 * another) and an optional cause, both passed up to CellFileException.
 */
package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when a file's content is damaged.
 */
public class CorruptFileException extends CellFileException
{
    public final static EType eGeneric = CellException.eGeneric;

    public CorruptFileException()
    {
        this(eGeneric);
    }

    public CorruptFileException(EType type)
    {
        super(type);
    }

    public CorruptFileException(EType type, Throwable cause)
    {
        super(type, cause);
    }
}
