package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when a protected file cannot be opened: its encryption is not available, or the
 * password is wrong (eInvalidPassword, from BaseException).
 */
public class Axis extends BaseException
{
    public final static EType eEncryptionUnavailable = new EType(Resources.class, 1073742220);

    public Axis()
    {
        this(eGeneric);
    }

    public Axis(EType type)
    {
        super(type);
    }
}
