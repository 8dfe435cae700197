package com.mirafen.ss;

/**
 * What the calc engine hands a file writer: it readies the book's formulas for writing.
 */
public interface FormulaWriter
{
	/**
	 * Called before a book is written: every formula that refers to a table is brought up to
	 * date with the table's present range.
	 */
	void prepareAllTablesForWrite();
}
