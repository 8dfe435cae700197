package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Thrown when an edit cannot be made, such as a paste or an insert that runs off the sheet.
 */
public class EditException extends CellException
{
    public final static EType eGeneric = CellException.eGeneric;
    public final static EType eInsertShiftOffWorkbook = new EType(Resources.class, 1073742200);
    public final static EType eInvalidObject = new EType(Resources.class, 1073742201);
    public final static EType ePartialArrayFormula = new EType(Resources.class, 1073742202);
    public final static EType ePartialMergedCell = new EType(Resources.class, 1073742203);
    public final static EType ePasteOverflowsSheet = new EType(Resources.class, 1073742204);

    public EditException()
    {
        this(eGeneric);
    }

    public EditException(EType type)
    {
        super(type);
    }

    public EditException(EType type, Throwable cause)
    {
        super(type, cause);
    }
}
