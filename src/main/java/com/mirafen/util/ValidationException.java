package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when a validation rule is not valid.
 */
public class ValidationException extends CellException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = CellException.eGeneric;
    public final static EType eBadValidationRule = new EType(LocalizedResources.resourceClass("com.mirafen.ss.UiResources"), 1073741858);
    public final static EType eNoFormulaWithRule = new EType(LocalizedResources.resourceClass("com.mirafen.ss.UiResources"), 1073741856);

    public ValidationException()
    {
        this(eGeneric);
    }

    public ValidationException(EType type)
    {
        super(type);
    }
}
