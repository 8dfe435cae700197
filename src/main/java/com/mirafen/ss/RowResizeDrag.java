/*
 * Drags a row boundary to resize rows or the header. hit() finds the boundary under the pointer
 * and records the row, its top, its height and the grab offset. down() and move() draw and shift
 * an inverted line at boundaryY, and up() turns the final position into a height in twips. That
 * height goes to the row, to the whole-row selection or to the header. A double-click autofits
 * instead.
 */
package com.mirafen.ss;

import com.mirafen.spreadsheet.Controller;

import com.mirafen.CellException;
import com.mirafen.paint.DeviceContextBase;

class RowResizeDrag extends PaneHitTarget {

	private static int HIT_SLOP = 4;

	/**
	 * Pointer y minus boundaryY at hit time, so move() keeps the line at the same distance from
	 * the pointer.
	 */
	int dragOffset;

	int boundaryY;

	int rowTop;

	int rowHeight;

	/**
	 * Set to -1 when the boundary is the row list's end rather than a row, and up() then sets the
	 * header height.
	 */
	int rowIndex;

	@Override
	public boolean dblClk() {

		SSView sheetView = (SSView) getView();
		try {
			// Autofits just this row unless it lies in a whole-row selected area, in which case
			// each whole-row area is autofitted; a header hit (-1) autofits nothing here.
			if (isRowOutsideSelection()){
				if (rowIndex >= 0) {
					sheetView.setRowHeightAuto(this.rowIndex, 0, this.rowIndex, 0x3fff, true, false);
				}
			} else {
				Selection selection = sheetView.getSelection();
				for (int i=0, n = selection.getAreaCount(); i<n ; i++){
					if (selection.getAreaConst(i).isWholeRows()){
						sheetView.setRowHeightAuto(selection.getAreaConst(i).getRow1(), 0, selection.getAreaConst(i).getRow2(), 0x3fff, true, false);
					}
				}
			}

			sheetView.invalidateAll();
		} catch (CellException e) {
			getView().showError(e);
		}
		return true;
	}

	@Override
	public boolean down() {

		invert();
		return true;
	}

	@Override
	public boolean hit() {
		// Ctrl and Shift held together never start a row resize.
		if (controller.isControlDown() && controller.isShiftDown()){
			return false;
		}

		SSView sheetView = (SSView) getView();
		boolean hit = false;

		int x = getX();
		int y = getY();

		// Once y is more than HIT_SLOP past the row list start of painter 3, the pane is looked up
		// HIT_SLOP pixels higher.
		int paneIndex = sheetView.getPane(x, y > sheetView.getPainter(3, 127).m_rowList.start + HIT_SLOP ? 
				y - HIT_SLOP : y);
		if (paneIndex >= 0){
			SheetPainter h = sheetView.getPainter(paneIndex, 127);
			AxisList colList = h.m_colList;
			if (!controller.isEditing() && x >= colList.start && x <= colList.end) {

				// check if y is within hit slop of a row boundary
				AxisList rowList = h.m_rowList;
				for (int r = -1; r < rowList.count; r++) {
					if (r == -1) {
						rowIndex = -1;
						int rowListEnd = rowList.end;
						boundaryY = rowListEnd;
						rowTop = rowListEnd;
						rowHeight = rowListEnd - rowList.start;
					} else {
						rowIndex = rowList.items[r].index;
						rowTop = rowList.items[r].pos;
						boundaryY = rowTop;
						rowHeight = rowList.items[r].getSize();
					}

					dragOffset = y - boundaryY;

					// The window is at most HIT_SLOP each way and shrinks below half of this row
					// and of the next one. A 20-pixel row followed by a 6-pixel row gives max -9
					// and min 2, so the window runs from -4 to 2.
					int dragMax = -HIT_SLOP;
					int dragMin = HIT_SLOP;

					int max = -(rowHeight / 2 - 1);
					int min = r == rowList.count - 1 ? dragMin : rowList.items[r + 1].getSize()
							/ 2 - 1;

					if (max > dragMax)
						dragMax = max;
					if (min < dragMin)
						dragMin = min;

					if (dragOffset >= dragMax && dragOffset <= dragMin) {
						// When the pointer is just past a boundary followed by hidden rows, the
						// target moves to the last hidden row of that run with height 0, so
						// dragging reopens it.
						while (dragOffset > 0 && rowIndex < rowList.getMaxIndex()
								&& rowIndex >= rowList.minIndex
								&& !rowList.isVisible(rowIndex + 1)) { // hidden rows
							rowIndex++;
							rowHeight = 0;
						}

						hit = true;

						break;
					}
				}	
			}
		}
		return hit;
	}

	public void invert() {
		if (getView().getAdapter().isInvertOnDrag()) {
			DeviceContextBase dc = getSSView().getDC();
			dc.patInvert(0, boundaryY, 32000, 1);
			getSSView().release(dc);
		}
	}

	@Override
	public boolean move() {
		// Inverting twice erases the old line and draws the new one; without drag inversion, up()
		// runs on each move so the height is applied live.
		if (!isClick() && getY() != boundaryY + dragOffset) {
			invert();
			boundaryY = getY() - dragOffset;
			invert();
			if (!getView().getAdapter().isInvertOnDrag()) {
				up();
			}
		}

		return true;
	}

	@Override
	public boolean up() {
		invert();

		SSView sheetView = controller.getSSView();
		int dpiy = sheetView.getPainter(sheetView.getActivePane(), 
				127).metrics.dpi;

		int newHeight = rowHeight + (boundaryY - rowTop);

		// Rounds pixels to twips: 30 pixels at 96 dpi gives (43200 + 48) / 96 = 450, and the
		// result is then clamped to 0 through 28800.
		int newHeightTwips = (newHeight * 1440 + dpiy / 2) / dpiy;

		if (newHeightTwips > 20 * 1440) {// cap at 20 inches
			newHeightTwips = 20 * 1440;
		}

		if (newHeightTwips < 0) {
			newHeightTwips = 0;
		}


		Selection selection = sheetView.getSelection();
		Action action = controller.getAction();

		if (rowIndex != -1) {


			// A row inside a whole-row selected area gives every whole-row area the same height,
			// and otherwise only the dragged row changes.
			boolean singleRow = true;
			for (int i=0, n = selection.getAreaCount(); i<n ; i++){
				if (selection.getAreaConst(i).isWholeRows()){
					int row1 = selection.getAreaConst(i).getRow1();
					int row2 = selection.getAreaConst(i).getRow2();
					if (row1 <= rowIndex && row2 >= rowIndex){
						singleRow = false;
						break;
					}
				}
			}

			try {
				if (controller.wantsUndoableEdit()) {
					controller.fireUndoableEdit(UndoableEdit.getRegionEdit(sheetView, "Row Height"));
				}
				if (singleRow){
					action.setRowHeight(rowIndex, rowIndex, newHeightTwips, false, false);
				} else {
					for (int i=0, n = selection.getAreaCount(); i<n ; i++){
						if (selection.getAreaConst(i).isWholeRows()){
							action.setRowHeight(selection.getAreaConst(i).getRow1(),
									selection.getAreaConst(i).getRow2(), newHeightTwips, false, false);
						}
					}
				}
			} catch (CellException e) {
				getView().showError(e);
			}
		} else {
			action.setHeaderHeight(newHeightTwips);
		}

		return true;
	}

	RowResizeDrag(Controller controller) {
		super(controller, (short) 24, false);
	}

	boolean isRowOutsideSelection() {
		boolean outside = true;

		SSView sheetView = (SSView) getView();
		Selection selection = sheetView.getSelection();
		for (int i=0, n = selection.getAreaCount(); i<n ; i++){
			if (selection.getAreaConst(i).isWholeRows()){
				int row1 = selection.getAreaConst(i).getRow1();
				int row2 = selection.getAreaConst(i).getRow2();
				if (row1 <= rowIndex && row2 >= rowIndex){
					outside = false;
					break;
				}
			}
		}

		return outside;

	}
}
