package com.mirafen.util;

/**
 * A rectangular array of cell values, such as the value of an array formula or of a range, read
 * row by row.
 */
public class ConstantArray {
    private static final CellValue[] NO_VALUES = new CellValue[0];

    protected CellValue[][] m_rows = new CellValue[0][];
    protected int m_nCols;

    public ConstantArray() {
    }

    public ConstantArray(int rows, int cols) {
        resize(rows, cols);
    }

    public int getRowCount() {
        return m_rows.length;
    }

    public int getColCount() {
        return m_nCols;
    }

    public boolean isEmpty() {
        return m_rows.length == 0 || m_nCols == 0;
    }

    /**
     * The values of one row; the array is the array's own, so changes to its values show.
     */
    public CellValue[] getRow(int row) {
        return row < m_rows.length ? m_rows[row] : NO_VALUES;
    }

    public CellValue getValue(int row, int col) {
        return m_rows[row][col];
    }

    /**
     * Makes the array rows by cols, keeping the values that stay inside; new places are empty
     * values.
     */
    protected void resize(int rows, int cols) {
        CellValue[][] newRows = new CellValue[rows][];
        for (int r = 0; r < rows; r++) {
            CellValue[] row = new CellValue[cols];
            CellValue[] old = r < m_rows.length ? m_rows[r] : NO_VALUES;
            for (int c = 0; c < cols; c++)
                row[c] = c < old.length ? old[c] : new CellValue();
            newRows[r] = row;
        }
        m_rows = newRows;
        m_nCols = cols;
    }
}
