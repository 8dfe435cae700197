/*
 * Counts workbook changes, advancing the counter only when the pending-recalculation flag goes
 * from clear to set, so several edits before one recalculation share a single count. Construction
 * registers the one book and invalidates at once, leaving the count at 1 with a recalculation
 * pending. clearedCells stores the current count as the cell-clearing stamp, and contains checks
 * books by identity. duplicate and copy2 throw, so the tracker cannot be copied.
 */
package com.mirafen.spreadsheet;

import com.mirafen.ss.Book;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableBase;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

/**
 * Tracks workbook changes with a change counter and flags whether a
 * recalculation is needed.
 */

public class BookChangeTracker
		extends CopyableBase {

	public int m_iChangeCount, m_iCellsClearedChangeCount;
	public boolean m_bNeedsRecalc, m_bLookAtStableCells;
	public Book m_books[];

	public BookChangeTracker(Book book) {
		m_books = new Book [1];
		m_books[0] = book;
		invalidateRecalc();
	}

	protected final CopyableNode duplicate(UndoContext context) {
		throw new UnsupportedOperationException();
	}

	protected final void copy2(ArrayValue source, UndoContext context) {
		throw new UnsupportedOperationException();
	}

	public boolean contains(Book book) {
		for (int i = m_books.length; i-- > 0;)
			if (m_books[i] == book)
				return true;
		return false;
	}

	public final void invalidateRecalc() {
		if (!m_bNeedsRecalc) {
			m_bNeedsRecalc = true;
			m_iChangeCount++;
		}
	}

	public final int getNewChangeCount() {
		if (!m_bNeedsRecalc) {
			m_bNeedsRecalc = true;
			m_iChangeCount++;
		}
		return m_iChangeCount;
	}

	public final void clearedCells() {
		m_iCellsClearedChangeCount = getNewChangeCount();
	}

	public final void setLookAtStableCells() { m_bLookAtStableCells = true; }
}
