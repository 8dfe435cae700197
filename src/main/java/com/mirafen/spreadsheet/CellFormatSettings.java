package com.mirafen.spreadsheet;

/**
 * A cell's format under the name that the com.mirafen.spreadsheet files use: the same class as
 * com.mirafen.ss.SharedCellFormat.
 */
public class CellFormatSettings extends com.mirafen.ss.SharedCellFormat {

    public CellFormatSettings() {
    }
}
