package com.mirafen.paint;

import com.mirafen.util.UndoContext;

/**
 * A point of int coordinates as the sheet views and charts of the workbook use it, such as a
 * split position given in columns and rows.
 */
public class CellPoint extends IntPoint {

	private static final long serialVersionUID = 1L;

	public CellPoint() {
	}

	public CellPoint(int x, int y) {
		super(x, y);
	}

	public void copy(CellPoint other, UndoContext context) {
		copy(other);
	}
}
