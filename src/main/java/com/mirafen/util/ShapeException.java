/*
 * Carries shape and drawing errors as CellExceptions, each tagged with an EType; the constants
 * pair the UiResources resource class with a message code, and the no-argument constructor falls
 * back to the generic type.
 */
package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown by drawing and shape operations.
 */
public class ShapeException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;
    /**
     * The next three types are separate objects built from the same resource class and the same
     * code.
     */
    public final static EType eNotSupportedByShapeRange = new EType(LocalizedResources.resourceClass("com.mirafen.ss.UiResources"), 1073741855);
    public final static EType eNotSupportedByObject = new EType(LocalizedResources.resourceClass("com.mirafen.ss.UiResources"), 1073741855);
    public final static EType eNotSupportedByGroupedShape = new EType(LocalizedResources.resourceClass("com.mirafen.ss.UiResources"), 1073741855);
    public final static EType eBookIsProtected = new EType(LocalizedResources.resourceClass("com.mirafen.ss.UiResources"), 1073741847);
    public final static EType eSheetIsProtected = new EType(LocalizedResources.resourceClass("com.mirafen.ss.UiResources"), 1073741837);

    public ShapeException()
    {
        // Delegating to the typed constructor keeps every instance tagged with a type.
        this(eGeneric);
    }

    public ShapeException(EType type)
    {
        super(type);
    }
}
