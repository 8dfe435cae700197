package com.mirafen.util;

import com.mirafen.CellException;

/**
 * The generic error type for exceptions that name no type of their own.
 */
public class MessageCodes extends CellException
{
    public final static EType eGeneric = CellException.eGeneric;

    private MessageCodes()
    {
        super(eGeneric);
    }
}
