/*
 * Declares access to a workbook's sheets: the book, the active sheet and its view, views by sheet
 * or index, and sheet selection and grouping.
 */
package com.mirafen.spreadsheet;

import com.mirafen.ss.Sheet;
import com.mirafen.ss.SheetView;

/**
 * @hidden
 * @exclude
 */

public interface WorkbookSheets
{
	int getSelectedSheetCount();

	Sheet getActiveSheet();

	SheetView getActiveSheetView();

	Book getBook();

	SheetView getSheetView(Sheet sheet)
		throws com.mirafen.spreadsheet.ChartException;

	SheetView getSheetView(int view)
		throws com.mirafen.util.IndexException;

	void selectAllSheets();

	void ungroupSheets();
}
