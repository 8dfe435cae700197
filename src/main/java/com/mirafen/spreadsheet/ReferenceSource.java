package com.mirafen.spreadsheet;

import com.mirafen.ss.Sheet;

/**
 * The place a formula is entered or evaluated for when no cell is given: the sheet and the
 * active cell of an edit.
 */
public interface ReferenceSource
{
    Sheet getSheet();

    int getActiveRow();

    int getActiveCol();
}
