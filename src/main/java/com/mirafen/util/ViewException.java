package com.mirafen.util;

/**
 * Thrown by view operations.
 */
public class ViewException extends OperationException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = OperationException.eGeneric;
    public final static EType eFreezePanesConflict = new EType(LocalizedResources.resourceClass("com.mirafen.ss.UiResources"), 1073741835);

    public ViewException()
    {
        this(eGeneric);
    }

    public ViewException(EType type)
    {
        super(type);
    }
}
