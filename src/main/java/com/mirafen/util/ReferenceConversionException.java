package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when a formula part cannot be made into a reference; its eGeneric type is what the
 * formula parser of this part reports.
 */
public class ReferenceConversionException extends ObjectNotFoundException
{
    public ReferenceConversionException()
    {
        super();
    }

    public ReferenceConversionException(CellException.EType type)
    {
        super(type);
    }
}
