package com.mirafen.util;

/**
 * A what-if data table of a sheet: the range of results, and the row and column input cells
 * whose values the table substitutes (-1 where the table has no such input).
 */
public class DataTable {
    public int m_nRow1, m_nCol1, m_nRow2, m_nCol2;
    public int m_nRowInputRow = -1, m_nRowInputCol = -1;
    public int m_nColInputRow = -1, m_nColInputCol = -1;

    public DataTable(int row1, int col1, int row2, int col2) {
        m_nRow1 = row1;
        m_nCol1 = col1;
        m_nRow2 = row2;
        m_nCol2 = col2;
    }

    public boolean contains(int row, int col) {
        return row >= m_nRow1 && row <= m_nRow2 && col >= m_nCol1 && col <= m_nCol2;
    }
}
