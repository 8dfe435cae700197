package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when the clipboard cannot be read or written.
 */
public class ClipboardException extends CellException
{
    public final static EType eGeneric = CellException.eGeneric;

    public ClipboardException()
    {
        this(eGeneric);
    }

    public ClipboardException(EType type)
    {
        super(type);
    }

    public ClipboardException(EType type, Throwable cause)
    {
        super(type, cause);
    }
}
