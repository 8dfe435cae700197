/*
 * Exposes a workbook's active sheet and its view, views by sheet or index, and selecting or
 * ungrouping sheets.
 */
package com.mirafen.ss;

import com.mirafen.util.InvalidIndexException;

public interface WorkbookView
{
    int getSelectedSheetCount();

    Sheet getActiveSheet();
    
    SheetView getActiveSheetView();
    
    Book getBook();
    
    SheetView getSheetView( Sheet sheet ) throws FormulaParseException;

    SheetView getSheetView( int sheetIndex ) throws InvalidIndexException;

    void selectAllSheets();

    void ungroupSheets();
}
