/*
 * Reports a file not in the expected format, with eEncryption as a typed reason besides eGeneric;
 * the no-argument constructor uses eGeneric, the same object as CellException.eGeneric.
 */
package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when a file is not in the expected format.
 */
public class FileFormatException extends CellException
{
    public final static EType eGeneric = CellException.eGeneric;
    public final static EType eEncryption = new EType(Resources.class, 1073742200);

    public FileFormatException()
    {
        this(eGeneric);
    }

    public FileFormatException(EType type)
    {
        super(type);
    }

    public FileFormatException(EType type, Throwable cause)
    {
        super(type, cause);
    }
}
