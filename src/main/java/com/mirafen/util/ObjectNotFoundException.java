package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when an object that a call needs (an image map, a named shape, a pending selection)
 * is not there.
 */
public class ObjectNotFoundException extends MissingImageMapException
{
    public ObjectNotFoundException()
    {
        super();
    }

    public ObjectNotFoundException(CellException.EType type)
    {
        super(type);
    }
}
