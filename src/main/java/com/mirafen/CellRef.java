package com.mirafen;

/**
 * A cell of a view: its row and column, and the pane of the view it lies in.
 */
public class CellRef {

	private final int pane;
	private final int row;
	private final int col;

	public CellRef(int pane, int row, int col) {
		this.pane = pane;
		this.row = row;
		this.col = col;
	}

	public int getPane() {
		return pane;
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}

	public boolean equals(Object o) {
		if (!(o instanceof CellRef)) {
			return false;
		}
		CellRef c = (CellRef) o;
		return c.pane == pane && c.row == row && c.col == col;
	}

	public int hashCode() {
		return (pane * 31 + row) * 31 + col;
	}

	public String toString() {
		return "[pane " + pane + ", row " + row + ", col " + col + "]";
	}
}
