package com.mirafen.ss;

/**
 * Walks every formula of one book, sheet by sheet, forward or backward. FormulaCursor moves one
 * over each book; a holder registered with a book keeps the formula it stands on in use.
 */
public class FormulaHolder implements com.mirafen.spreadsheet.FormulaVisitor
{
	private final FormulaCellIterator cells = new FormulaCellIterator();
	private Book book;
	private boolean forward;
	private int sheetIndex;
	private Sheet sheet;

	/**
	 * Goes to the first formula of the book in the given direction.
	 *
	 * @return false when the book holds no formula.
	 */
	public boolean first(Book book, boolean forward)
	{
		this.book = book;
		this.forward = forward;
		this.sheetIndex = forward ? -1 : book.getSheetCount();
		this.sheet = null;
		return nextSheet();
	}

	public boolean next()
	{
		if (sheet == null)
			return false;
		if (cells.next())
			return true;
		return nextSheet();
	}

	private boolean nextSheet()
	{
		for (;;)
		{
			sheetIndex += forward ? 1 : -1;
			if (sheetIndex < 0 || sheetIndex >= book.getSheetCount())
			{
				sheet = null;
				return false;
			}
			sheet = book.getSheetImpl(sheetIndex);
			if (cells.first(sheet, false))
				return true;
		}
	}

	public Sheet getSheet()
	{
		return sheet;
	}

	public SheetCell getCell()
	{
		return sheet != null ? cells.getCell() : null;
	}

	public int getRow()
	{
		return cells.getRow();
	}

	public int getCol()
	{
		return cells.getCol();
	}

	public FormulaContainer getFormulaContainer()
	{
		return sheet != null ? cells.getFormulaContainer() : null;
	}

	/**
	 * Called by Book.visitAllFormulas: the formula the holder stands on stays in use.
	 */
	public void visitAllFormulas(boolean markUsed, boolean update, boolean force, short mode)
	{
		FormulaContainer container = getFormulaContainer();
		if (markUsed && container != null && container.getFormula() != null)
			container.getFormula().setUsed();
	}
}
