package com.mirafen.drawing;

import com.mirafen.CellException;

/**
 * Thrown when a shape can't be placed at the anchor it is given.
 */
public class AnchorException extends CellException
{
    public static final CellException.EType eGeneric = new CellException.EType(com.mirafen.util.Resources.class, 1073741835, (short) 1);
    public static final CellException.EType eInvalidAnchor = new CellException.EType(com.mirafen.util.Resources.class, 1073741835, (short) 2);

    public AnchorException()
    {
        this(eGeneric);
    }

    public AnchorException(CellException.EType type)
    {
        super(type);
    }
}
