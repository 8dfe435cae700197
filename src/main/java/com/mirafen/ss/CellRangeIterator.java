package com.mirafen.ss;

/**
 * Walks the cells that exist in an area of a sheet, row by row and left to right within a row.
 * getFirst and getNext return false when no cell is left; in between, m_nRow, m_nCol, m_cell and
 * m_row (the cell's row) describe the current cell. The current cell may be removed from its row
 * during the walk.
 */
public class CellRangeIterator
{
    public int m_nRow;
    public int m_nCol;
    public SheetCell m_cell;
    public CellArray m_row;
    /** The last column of the current row that the area takes in. */
    public int m_nCol2;

    protected Sheet m_sheet;
    int m_row1;
    int m_col1;
    int m_row2;
    int m_col2;

    /**
     * Every cell of whatever sheet a subclass sets into m_sheet before getFirst.
     */
    protected CellRangeIterator()
    {
        this((Sheet) null);
    }

    /**
     * Every cell of the sheet.
     */
    public CellRangeIterator(Sheet sheet)
    {
        this(sheet, 0, 0, 1048575, 16383);
    }

    public CellRangeIterator(Sheet sheet, TAreaConst area)
    {
        this(sheet, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
    }

    public CellRangeIterator(Sheet sheet, int row1, int col1, int row2, int col2)
    {
        m_sheet = sheet;
        m_row1 = row1;
        m_col1 = col1;
        m_row2 = row2;
        m_col2 = col2;
    }

    public boolean getFirst()
    {
        m_nRow = m_row1;
        m_nCol = m_col1 - 1;
        m_row = null;
        m_cell = null;
        return findNext();
    }

    public boolean getNext()
    {
        return findNext();
    }

    /**
     * Moves to the first existing cell of the rows below the current one.
     */
    public boolean getNextRow()
    {
        m_nRow++;
        m_nCol = m_col1 - 1;
        return findNext();
    }

    public void copy(CellRangeIterator source)
    {
        m_nRow = source.m_nRow;
        m_nCol = source.m_nCol;
        m_nCol2 = source.m_nCol2;
        m_cell = source.m_cell;
        m_row = source.m_row;
        m_sheet = source.m_sheet;
        m_row1 = source.m_row1;
        m_col1 = source.m_col1;
        m_row2 = source.m_row2;
        m_col2 = source.m_col2;
    }

    /**
     * Moves past the current cell to the next existing one of the area.
     */
    boolean findNext()
    {
        int lastRow = Math.min(m_row2, m_sheet.getRowCount() - 1);
        while (m_nRow <= lastRow)
        {
            CellArray row = m_sheet.m_rows.get(m_nRow);
            if (row != null)
            {
                int lastCol = Math.min(m_col2, row.getColCount() - 1);
                for (int col = Math.max(m_nCol + 1, m_col1); col <= lastCol; col++)
                {
                    SheetCell cell = row.m_cells[col];
                    if (cell != null)
                    {
                        m_nCol = col;
                        m_nCol2 = lastCol;
                        m_cell = cell;
                        m_row = row;
                        return true;
                    }
                }
            }
            m_nRow++;
            m_nCol = m_col1 - 1;
        }
        m_cell = null;
        m_row = null;
        return false;
    }
}
