/*
 * Carries a sheet editing action as a UI event, together with the workbook and a lock result taken
 * from a cell-area mouse tracker. The tracker constructor reads the book and group from the
 * tracker's view and then loads the lock result from rs; the generic constructor leaves both
 * fields null.
 */
package com.mirafen.spreadsheet;

import ui.UIEvent;

import com.mirafen.mvc.MouseTracker;
import com.mirafen.paint.IntRect;
import com.mirafen.ss.Book;
import com.mirafen.ss.LockResult;

public class SheetUndoAction extends UIEvent {

	/**
	 * Each context is its own instance, so contexts are told apart by identity.
	 */
	public static final EContext eContextCells = new EContext(),
								 eContextRows = new EContext(),
								 eContextCols = new EContext(),
								 eContextDragCells = new EContext(),
								 eContextFillCells = new EContext(),
								 eContextSheetTabs = new EContext(),
								 eContextAutoFilterTopTen = new EContext(),
								 eContextAutoFilterCustom = new EContext(),
								 eContextPivotRange = new EContext(),
								 eContextPivotRangeFilter = new EContext();

	protected Book		book;
	protected LockResult copy;

	/**
	 * mt must be a CellAreaTracker. The selection starts out over the view's group.
	 */
	private SheetUndoAction(MouseTracker mt, EAction action) {
		super(mt, action);
		CellAreaTracker cs = (CellAreaTracker)mt;
		book = cs.getSSView().getBook();
		copy = new LockResult(cs.getSSView().getGroup());
	}

	public SheetUndoAction(MouseTracker mt, EAction action, LockResult rs) {
		this(mt, action);
		copy.copy(rs, book.getNullCopyInfo());
	}

	public SheetUndoAction(Object source, EAction action, EContext context, int slideAdder, int exceptID, IntRect exceptArea) {
		super(source, action, context, slideAdder, exceptID, exceptArea);
	} // constr.
}
