/*
 * Signals that an operation on a shape or a shape range failed, and carries one of six error
 * types. Each type is built from the same resource class and the same group number. Only the short
 * code, 1 through 6, tells the types apart.
 */
package com.mirafen.drawing;

import com.mirafen.CellException;

/**
 * Thrown when a shape or shape range can't carry out an operation.
 */
public class ShapeException extends CellException
{
    /**
     * Code 1 is the type used when no more specific reason is given.
     */
    public static final CellException.EType eGeneric = new CellException.EType(com.mirafen.util.Resources.class, 1073741835, (short) 1);
    public static final CellException.EType eNotSupportedByObject = new CellException.EType(com.mirafen.util.Resources.class, 1073741835, (short) 2);
    public static final CellException.EType eNotSupportedByShapeRange = new CellException.EType(com.mirafen.util.Resources.class, 1073741835, (short) 3);
    public static final CellException.EType eNotSupportedByGroupedShape = new CellException.EType(com.mirafen.util.Resources.class, 1073741835, (short) 4);
    public static final CellException.EType eSheetIsProtected = new CellException.EType(com.mirafen.util.Resources.class, 1073741835, (short) 5);
    public static final CellException.EType eBookIsProtected = new CellException.EType(com.mirafen.util.Resources.class, 1073741835, (short) 6);

    /**
     * A throw with no arguments falls back to eGeneric.
     */
    public ShapeException()
    {
        this(eGeneric);
    }

    public ShapeException(CellException.EType type)
    {
        super(type);
    }
}
