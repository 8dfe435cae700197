/*
 * Supplies a WorkbookSheets instance through getBookView to its callers.
 */
package com.mirafen.spreadsheet;

public interface BookViewProvider
{
	WorkbookSheets getBookView();
}
