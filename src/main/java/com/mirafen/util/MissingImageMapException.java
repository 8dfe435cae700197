package com.mirafen.util;

/**
 * Thrown when a property, or a value of it such as a pattern code or a font size, is not valid
 * for a format: the kind of PropertyException that the formats throw.
 */
public class MissingImageMapException extends PropertyException
{
    /**
     * The generic type of CellException; without an argument this one is used.
     */
    public final static EType eGeneric = PropertyException.eGeneric;

    public MissingImageMapException()
    {
        this(eGeneric);
    }

    public MissingImageMapException(EType type)
    {
        super(type);
    }
}
