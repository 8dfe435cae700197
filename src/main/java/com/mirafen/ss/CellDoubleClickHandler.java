/*
 * Responds to pointer events on a sheet pane. A double-click inside the painter's column or row
 * band edits that column's label, that row's label or the top-left label through a text dialog. A
 * double-click elsewhere within the painted extent starts in-cell editing, and a button release
 * applies format painting. Changes go through the view's Controller, and failures are shown on the
 * view rather than thrown.
 */
package com.mirafen.ss;

import com.mirafen.spreadsheet.Controller;

import com.mirafen.CellException;
import com.mirafen.util.ShapeException;

class CellDoubleClickHandler extends PaneHitTarget {
	CellDoubleClickHandler(Controller controller, boolean bFullClick) {
		this(controller, (short) 0, bFullClick);
	}

	CellDoubleClickHandler(Controller controller, short hitCode, boolean bFullClick) {
		super(controller, hitCode, bFullClick);
	}

	@Override
	public boolean dblClk() {

		// Starts at -1,-1 so that a coordinate the painter leaves unset reads as no column or row.
		CellOffset offset = new CellOffset(-1, -1);
		SSView view = (SSView) getView();
		Controller controller = (Controller) view.getController();
		SheetViewInfo viewInfo = view.getSheetViewInfo();

		int ptx = getX(), pty = getY();
		int ixPane = view.getPane(ptx, pty);

		// When no pane lies under the point, the click is still reported as handled.
		if (ixPane < 0) {
			return true;
		}

		SheetPainter painter = view.getPainter(ixPane, 127);
		Sheet sheet = view.getSheet();
		painter.applyCellOffset(ptx, pty, offset, false, false);

		// onCorner is true when the point lies within both painted extents; the pane is activated
		// and editing starts only in that case.
		boolean onCorner = ptx <= painter.m_colList.maxPos && pty <= painter.m_rowList.maxPos;
		boolean insideCols = ptx >= painter.m_colList.start && ptx < painter.m_colList.end;
		boolean insideRows = pty >= painter.m_rowList.start && pty < painter.m_rowList.end;
		boolean allowEdit = viewInfo.isAllowCellTextDlg();
		if (onCorner) {
			view.setActivePane(ixPane);
		}

		if (viewInfo.isAllowEditHeaders() && allowEdit && (insideCols | insideRows) && onCorner) {
			// Permission 16 is checked when the point is in the row band, and 8 otherwise. Without
			// it a protection error is shown and no dialog opens.
			if (!sheet.isAllowed(insideRows ? 16 : 8)) {
				view.showError(new ShapeException(ShapeException.eSheetIsProtected));
			} else {
				try {
					UiResources resources = UiResources.getResources(view.getGroup(), view.getAdapter().getUILocale());
					String string;

					// The dialog is seeded with the column's text when a column was hit, else with
					// the row's text, else with the top-left text.
					string = view.getAdapter().editText(
							resources.getString(1073741886),
							offset.getCol() <= -1 ? offset.getRow() > -1 ? sheet.getRowText(offset.getRow()) : sheet
									.getTopLeftText() : sheet.getColText(offset.getCol()), 4, 50, -1, -1);
					if (string != null) {
						// A null result changes nothing. An empty string is turned into null, so
						// the label is cleared.
						if (string.length() == 0)
							string = null;
						Action action = controller.getAction();
						if (offset.getCol() > -1) {
							action.setColText(offset.getCol(), string);
						} else if (offset.getRow() > -1) {
							action.setRowText(offset.getRow(), string);
						} else {
							action.setTopLeftText(string);
						}
					}
				} catch (CellException e) {
					view.showError(e);
				}
			}
		} else if (viewInfo.checkAllowInCellEditing() && onCorner && !insideCols && !insideRows) {
			controller.startCellEdit(false, true, false, 0, null);
		}
		return true;
	}

	@Override
	public boolean up() {
		try {
			controller.applyFormatPaint(true);
			return true;
		} catch (OutOfMemoryError e) {
			this.getView().showError(new CellException((short) 3));
		} catch (CellException e) {
			this.getView().showError(e);
		}
		return false;
	}
}
