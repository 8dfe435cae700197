/*
 * Declares the error kinds raised when chart formulas fail, each a CellException.EType built from
 * a resource class and message number. The no-argument constructor uses CellException's own
 * generic type.
 */
package com.mirafen.spreadsheet;

import com.mirafen.CellException;
import com.mirafen.ss.UiResources;

/**
 * Thrown when a chart's data range or series formula can't be used.
 */
public class ChartException extends CellException
{
    public static final CellException.EType eGeneric = CellException.eGeneric;
    /**
     * eBadFormula and eStringTooLong share one resource number and differ only in their short
     * code.
     */
    public static final CellException.EType eBadFormula = new CellException.EType(com.mirafen.util.Resources.class, 1073741835, (short) 2);
    public static final CellException.EType eIllegalRange = new CellException.EType(UiResources.class, 1073741853);
    public static final CellException.EType eStringTooLong = new CellException.EType(com.mirafen.util.Resources.class, 1073741835, (short) 4);

    public ChartException()
    {
        this(eGeneric);
    }

    public ChartException(CellException.EType type)
    {
        super(type);
    }
}
