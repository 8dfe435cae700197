package com.mirafen.spreadsheet;

import com.mirafen.ss.SharedCellFormat;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.SheetCell;

/**
 * A cell of a sheet under the name that the com.mirafen.spreadsheet files use: the same class
 * as com.mirafen.ss.SheetCell.
 */
public class Cell extends SheetCell {

    public Cell(Sheet sheet, SharedCellFormat format) {
        super(sheet, format);
    }
}
