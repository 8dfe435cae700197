package com.mirafen.util;

/**
 * A rectangular array of cell values, such as the value of an array formula or of a range, read
 * row by row.
 */
public class ConstantArray {
    private static final CellValue[] NO_VALUES = new CellValue[0];

    /** The rows; those from getRowCount() on are kept for reuse. */
    public CellValue[][] m_rows = new CellValue[0][];
    protected int m_nRows;
    protected int m_nCols;

    public ConstantArray() {
    }

    public ConstantArray(int rows, int cols) {
        resize(rows, cols);
    }

    public int getRowCount() {
        return m_nRows;
    }

    public int getColCount() {
        return m_nCols;
    }

    public boolean isEmpty() {
        return m_nRows == 0 || m_nCols == 0;
    }

    /**
     * The values of one row, also of a row kept beyond getRowCount(); the array is the array's
     * own, so changes to its values show.
     */
    public CellValue[] getRow(int row) {
        return row < m_rows.length ? m_rows[row] : NO_VALUES;
    }

    public CellValue getValue(int row, int col) {
        return m_rows[row][col];
    }

    /**
     * Makes the array rows by cols, keeping the values that stay inside; new places are empty
     * values. Rows beyond the new count stay allocated, so a larger size brings them back.
     */
    protected void resize(int rows, int cols) {
        CellValue[][] newRows = rows > m_rows.length ? new CellValue[rows][] : m_rows;
        for (int r = 0; r < newRows.length; r++) {
            CellValue[] old = r < m_rows.length ? m_rows[r] : NO_VALUES;
            if (r >= rows && old.length >= cols) {
                newRows[r] = old;
                continue;
            }
            CellValue[] row = new CellValue[cols];
            for (int c = 0; c < cols; c++)
                row[c] = c < old.length ? old[c] : new CellValue();
            newRows[r] = row;
        }
        m_rows = newRows;
        m_nRows = rows;
        m_nCols = cols;
    }
}
