package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown by view operations.
 */
public class ViewException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;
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
