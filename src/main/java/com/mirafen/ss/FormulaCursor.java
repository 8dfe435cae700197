package com.mirafen.ss;

import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopySource;

/**
<p>
A <tt>FormulaCursor</tt> iterates all formulas in the <tt>Book</tt> objects of a book source.
<p>
A particular kind of formula can be obtained by testing what kind of formula the
returned <tt>FormulaContainer</tt> object holds.

@see Book
@see Sheet
@see FormulaContainer
*/
public class FormulaCursor extends TArea {
	private BookManager bookSource;

	public FormulaCursor(BookManager bookSource) {
		this.bookSource = bookSource;
	}
	
	/**
	 * A cursor cannot be copied.
	 */
	@Override
	public final Copyable newInstance(ComputeContext context) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final void copy(CopySource src, ComputeContext current) {
		throw new UnsupportedOperationException();
	}
	
	
	private boolean forward;
	/**
	 * Until first() runs, next() returns false because bookIndex 0 is not below -1.
	 */
	private int bookCount = -1;
	private int bookIndex;
	private Book currentBook;
	private Sheet sheetOverride;
	private Book bookOverride;
	
	private FormulaHolder holder = new FormulaHolder();
	
	/**
		Get the book of the current formula.

		@return The override book if set, otherwise the current book.
	*/
	public Book getBook() {
		// Holds the book being scanned, even while an override is set.
		return bookOverride != null ? bookOverride : currentBook;
	}
	
	public void setBookOverride(Book bookOverride) {
		this.bookOverride = bookOverride;
	}
	
	public void clearBookOverride() {
		this.bookOverride = null;
	}
	
	
	/**
		Get the sheet of the current formula.

		@return The override sheet if set, otherwise the sheet of the current formula.
	*/
	public Sheet getSheet() {
		return sheetOverride != null ? sheetOverride : holder.getSheet();
	}
	
	/**
		Get the sheet number of the current formula.
		
		@return The sheet number, or -1 if there is no sheet.
	*/
	public int getSheetNumber() {
		Sheet sheet = getSheet();
		return sheet != null ? sheet.getSheetNumber() : -1;
	}
	
	public void setSheetOverride(Sheet sheetOverride) {
		this.sheetOverride = sheetOverride;
	}
	
	public void clearSheetOverride() {
		this.sheetOverride = null;
	}
	
	/**
		Get the cell of the current formula.
	*/
	public SheetCell getCell() {
		return holder.getCell();
	}
	
	/**
		Get the row location of the current formula.
	*/
	public int getRow() {
		return holder.getRow();
	}

	/**
		Get the col location of the current formula.
	*/
	public int getCol() {
		return holder.getCol();
	}

	/**
		Get the <tt>FormulaContainer</tt> for the current formula.

		@return The formula for the current cell.
	*/
	public FormulaContainer getFormulaContainer() {
		return holder.getFormulaContainer();
	}
	
	/**
	 * Go to the first formula.
	 * 
	 * @return true if a formula could be found otherwise false.
	 */
	public boolean first() {
		return first(true);
	}
	
	/**
		Go to the first formula.
		
		@param forward the search direction used within each book.
		
		@return true if a formula could be found otherwise false.
	*/
	public boolean first(boolean forward) {
		this.forward = forward;
		// The book count is taken once here, so books added during iteration are not visited.
		bookCount = bookSource.getBookCount();
		bookIndex = -1;
		return next();
	}
	
	/**
		@return whether a next formula could be found.
	*/
	public boolean next() {
		// Continues within the current book first. Once bookIndex reaches bookCount, every later
		// call returns false until first() is called again.
		if (bookIndex < bookCount) {
			if (bookIndex >= 0 && holder.next())
				return true;
			// move on to the next book, skipping books that never recalc
			while (true) {
				if (++bookIndex < bookCount) {
					Book book;
					// A book is skipped when it never recalculates or holder.first finds no
					// formula in it.
					if (!(book = currentBook = bookSource.getBook(bookIndex)).m_bNeverRecalc &&
						holder.first(book, forward))
						return true;
				}
				else
					return false;
			}
		}
		
		return false;
	}
}
