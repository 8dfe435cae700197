package com.mirafen.ss;

/**
 * The recalculation state that a book shares with the books its formulas refer to: the change
 * count stamped on edited cells, and whether cells once stable have to be looked at again.
 */
public class RelatedBooks
{
	protected final Book book;
	/**
	 * The change count when cells were last cleared; 0 until then.
	 */
	public int m_iCellsClearedChangeCount;
	private int changeCount;
	private boolean lookAtStableCells;

	public RelatedBooks(Book book)
	{
		this.book = book;
	}

	/**
	 * A new change count, higher than every count handed out before.
	 */
	public int getNewChangeCount()
	{
		return ++changeCount;
	}

	public int getChangeCount()
	{
		return changeCount;
	}

	/**
	 * Cells were cleared: formulas that read them have to be looked at on the next recalc.
	 */
	public void clearedCells()
	{
		m_iCellsClearedChangeCount = getNewChangeCount();
		setLookAtStableCells();
	}

	/**
	 * The book's values are out of date: the next recalc looks at every cell again.
	 */
	public void invalidateRecalc()
	{
		setLookAtStableCells();
		book.m_cache.getCalcEngine().invalidateRecalc(book);
	}

	public void setLookAtStableCells()
	{
		lookAtStableCells = true;
	}

	/**
	 * Whether stable cells have to be looked at; the flag is cleared by the call.
	 */
	public boolean takeLookAtStableCells()
	{
		boolean look = lookAtStableCells;
		lookAtStableCells = false;
		return look;
	}
}
