package chart;

import com.mirafen.util.CellValue;

/**
 * A grid of cell values used by the trend line fits. Resizing keeps the values that are there
 * and never frees rows or columns, so values past the current size can still be read.
 */
public class Matrix
{
    public CellValue[][] m_rows = new CellValue[0][];
    private int rowCount;
    private int colCount;

    public Matrix()
    {
    }

    public Matrix(int rows, int cols)
    {
        setSize(rows, cols);
    }

    /** Sets the size, growing the storage where it is too small. */
    public void setSize(int rows, int cols)
    {
        int width = Math.max(cols, m_rows.length > 0 ? m_rows[0].length : 0);
        if (rows > m_rows.length) {
            CellValue[][] grown = new CellValue[rows][];
            System.arraycopy(m_rows, 0, grown, 0, m_rows.length);
            m_rows = grown;
        }
        for (int r = 0; r < m_rows.length; r++) {
            CellValue[] row = m_rows[r];
            if (row == null || row.length < width) {
                CellValue[] grown = new CellValue[width];
                int kept = row == null ? 0 : row.length;
                if (row != null)
                    System.arraycopy(row, 0, grown, 0, kept);
                for (int c = kept; c < width; c++)
                    grown[c] = new CellValue();
                m_rows[r] = grown;
            }
        }
        rowCount = rows;
        colCount = cols;
    }

    public int getRowCount()
    {
        return rowCount;
    }

    public int getColCount()
    {
        return colCount;
    }

    public CellValue getValue(int row, int col)
    {
        return m_rows[row][col];
    }

    public CellValue[] getRow(int row)
    {
        return m_rows[row];
    }
}
