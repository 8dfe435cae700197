package com.mirafen.spreadsheet;

import com.mirafen.ss.CellArray;
import com.mirafen.ss.Sheet;

/**
 * A row of cells under the name that the com.mirafen.spreadsheet files use: the same class as
 * com.mirafen.ss.CellArray (Row.Array is CellArray.Array, the sheet's rows).
 */
public class Row extends CellArray {

    public Row(Sheet sheet) {
        super(sheet);
    }
}
