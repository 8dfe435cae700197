package com.mirafen.util;

/**
 * A matrix of cell values: the array constants of formulas and the value arrays of the
 * evaluator and the chart data. m_rows holds the rows, each of getColCount() values; every cell
 * holds a value object, empty until set.
 */
public class CellValueMatrix implements Copyable
{
    public DS[][] m_rows = new DS[0][];
    private int colCount;

    public CellValueMatrix()
    {
    }

    public CellValueMatrix(int rows, int cols)
    {
        setSize(rows, cols);
    }

    public int getRowCount()
    {
        return m_rows.length;
    }

    public int getColCount()
    {
        return colCount;
    }

    /**
     * Gives the matrix rows x cols cells. The values inside both the old and the new size are
     * kept; new cells are empty.
     */
    public void setSize(int rows, int cols)
    {
        DS[][] newRows = new DS[rows][];
        for (int r = 0; r < rows; r++) {
            DS[] row = new DS[cols];
            DS[] old = r < m_rows.length ? m_rows[r] : null;
            for (int c = 0; c < cols; c++)
                row[c] = old != null && c < old.length ? old[c] : new DS();
            newRows[r] = row;
        }
        m_rows = newRows;
        colCount = cols;
    }

    public DS getValue(int row, int col)
    {
        return m_rows[row][col];
    }

    public DS[] getRow(int row)
    {
        return m_rows[row];
    }

    /**
     * Makes this matrix the size of src, holding copies of its values.
     */
    public void copy(CellValueMatrix src)
    {
        if (src == this)
            return;
        setSize(src.getRowCount(), src.getColCount());
        for (int r = 0; r < m_rows.length; r++)
            for (int c = 0; c < colCount; c++)
                m_rows[r][c].copy(src.m_rows[r][c]);
    }

    public Copyable newInstance(ComputeContext context)
    {
        return new CellValueMatrix();
    }

    public void copy(CopySource src, ComputeContext context)
    {
        copy((CellValueMatrix) src);
    }
}
