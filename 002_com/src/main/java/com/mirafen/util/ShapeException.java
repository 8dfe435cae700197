package com.mirafen.util;

import com.mirafen.CellException;
import com.mirafen.ss.UiResources;

/**
 * Thrown by drawing and shape operations.
 */
public class ShapeException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;
    public final static EType eNotSupportedByShapeRange = new EType(UiResources.class, 1073741855);
    public final static EType eNotSupportedByObject = new EType(UiResources.class, 1073741855);
    public final static EType eNotSupportedByGroupedShape = new EType(UiResources.class, 1073741855);
    public final static EType eBookIsProtected = new EType(UiResources.class, 1073741847);
    public final static EType eSheetIsProtected = new EType(UiResources.class, 1073741837);

    public ShapeException()
    {
        this(eGeneric);
    }

    public ShapeException(EType type)
    {
        super(type);
    }
}
