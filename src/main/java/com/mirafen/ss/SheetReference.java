/*
 * Reference to a sheet, giving its name and a formula for a given book.
 */
package com.mirafen.ss;

public interface SheetReference extends ReferenceBase {
	public void setUsed();

	public boolean isCopyOfSame(SheetReference sheetEx);

	public Formula getFormula(Book book);

	public String getSheet();
}
