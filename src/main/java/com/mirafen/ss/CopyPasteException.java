/*
 * Exception for a failed copy, cut or paste of cells or sheets, carrying a CellException type.
 * Four types of its own are keyed to UiResources, and the no-argument constructor uses the generic
 * type.
 */
package com.mirafen.ss;

import com.mirafen.CellException;

/**
 * Thrown when a copy, cut or paste of cells or sheets can't be done.
 */
public class CopyPasteException extends CellException
{
    /**
     * The same object as CellException's generic type, so an identity check against either
     * constant matches.
     */
    public static final CellException.EType eGeneric = CellException.eGeneric;
    public static final CellException.EType eOnlyOneArea = new CellException.EType(UiResources.class, 1073741843);
    public static final CellException.EType eCopyPasteOverlap = new CellException.EType(UiResources.class, 1073741852);
    public static final CellException.EType eCannotDeleteLastSheet = new CellException.EType(UiResources.class, 1073741869);
    public static final CellException.EType eSheetsMustBeAdjacent = new CellException.EType(UiResources.class, 1073741868);

    public CopyPasteException()
    {
        this(eGeneric);
    }

    public CopyPasteException(CellException.EType type)
    {
        super(type);
    }
}
