/*
 * Each type passes the same Resources class and the same number, differing only in its short code
 * of 1, 2 or 3. A bare constructor means the generic type.
 */
package com.mirafen.drawing;

import com.mirafen.CellException;

/**
 * Thrown when a drawing can't group, ungroup or regroup its shapes.
 */
public class DrawingException extends CellException
{
    public static final CellException.EType eGeneric = new CellException.EType(com.mirafen.util.Resources.class, 1073741835, (short) 1);
    public static final CellException.EType eNotSupportedByObject = new CellException.EType(com.mirafen.util.Resources.class, 1073741835, (short) 2);
    public static final CellException.EType eRegroupUnavailable = new CellException.EType(com.mirafen.util.Resources.class, 1073741835, (short) 3);

    public DrawingException()
    {
        this(eGeneric);
    }

    public DrawingException(CellException.EType type)
    {
        super(type);
    }
}
