package com.mirafen.spreadsheet;

import com.mirafen.util.CellValue;

/**
 * Conversions of error codes between the codes that xls and xlsx records carry and the program's
 * own, as a cell value maps them.
 */
public final class ErrorCodeConverter
{
    private ErrorCodeConverter()
    {
    }

    /**
     * The program's error code of an error code read from a file; an unknown code gives #VALUE!.
     */
    public static short cvtFromExcelError(short excelCode)
    {
        CellValue value = new CellValue();
        value.setExcelError((byte) excelCode);
        return value.getError();
    }
}
