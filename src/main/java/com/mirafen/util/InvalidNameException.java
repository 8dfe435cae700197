package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when a name is not valid or already used.
 */
public class InvalidNameException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;
    public final static EType eDuplicateFieldName = new EType(LocalizedResources.resourceClass("pivot.PivotResources"), 1073741834);
    public final static EType eDuplicatePivotRangeName = new EType(LocalizedResources.resourceClass("pivot.PivotResources"), 1073741843);

    public InvalidNameException()
    {
        this(eGeneric);
    }

    public InvalidNameException(EType type)
    {
        super(type);
    }
}
