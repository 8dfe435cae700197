package com.mirafen.ss;

/**
 * What the calc engine hands a file reader: it finishes the formulas and names read from a book.
 */
public interface Extractor
{
	/**
	 * Called once the book's global records are read: the formulas and names read so far are
	 * resolved against the sheets the book now holds.
	 */
	void finishGlobals();
}
