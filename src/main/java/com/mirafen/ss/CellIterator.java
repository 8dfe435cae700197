package com.mirafen.ss;

/**
 * Walks the cells that exist in an area of a sheet, or in every sheet of a book, sheet after
 * sheet. m_sheet is the sheet of the current cell.
 */
public class CellIterator extends CellRangeIterator
{
    private final Book m_book;
    private int m_nSheet;

    /**
     * Every cell of every sheet of the book.
     */
    public CellIterator(Book book)
    {
        super(null, 0, 0, 1048575, 16383);
        m_book = book;
    }

    public CellIterator(Sheet sheet, TAreaConst area)
    {
        super(sheet, area);
        m_book = null;
    }

    public CellIterator(Sheet sheet, int row1, int col1, int row2, int col2)
    {
        super(sheet, row1, col1, row2, col2);
        m_book = null;
    }

    @Override
    public boolean getFirst()
    {
        if (m_book == null)
            return super.getFirst();
        for (m_nSheet = 0; m_nSheet < m_book.getSheetCount(); m_nSheet++)
        {
            m_sheet = m_book.getSheetImpl(m_nSheet);
            if (super.getFirst())
                return true;
        }
        return false;
    }

    @Override
    public boolean getNext()
    {
        if (super.getNext())
            return true;
        if (m_book == null)
            return false;
        while (++m_nSheet < m_book.getSheetCount())
        {
            m_sheet = m_book.getSheetImpl(m_nSheet);
            if (super.getFirst())
                return true;
        }
        return false;
    }
}
