/*
 * Walks the non-null cells of a book sheet by sheet, from m_nSheet1 up to m_nSheet2 or the first
 * missing sheet, reusing the range iterator's row and column walk within each sheet. getFirst must
 * be called before getNext.
 */
package com.mirafen.spreadsheet;

import com.mirafen.ss.CellRangeIterator;

/**
 * Book iterator for getting all cells.
 */
public class SheetCellIterator extends CellRangeIterator {
    public Book m_book;
    public int m_nSheet;
    public int m_nSheet1;
    public int m_nSheet2;

    public SheetCellIterator(Book book) {
        m_book = book;
        m_nSheet1 = 0;
        // The walk may stop well before 32767, at the first index for which the book returns no
        // sheet.
        m_nSheet2 = 32767;
    }

    public void copy(SheetCellIterator di) {
        super.copy(di);
        m_book = di.m_book;
        m_nSheet = di.m_nSheet;
        m_nSheet1 = di.m_nSheet1;
        m_nSheet2 = di.m_nSheet2;
    }

    public boolean getFirst() {
        m_nSheet = m_nSheet1 - 1;

        return getNextSheet();
    }

    public final boolean getNext() {
        // Scans the rest of the current row for the next non-null cell, then moves to the next
        // row, then to the next sheet.
        while (m_nCol < m_nCol2) {
            if ((m_cell = m_row.m_cells[++m_nCol]) != null) {
                return true;
            }
        }
        return getNextRow() || getNextSheet();
    }

    public boolean getNextSheet() {
        // A missing sheet ends the walk, while a sheet with no cells is skipped.
        while (++m_nSheet <= m_nSheet2) {
            if ((m_sheet = m_book.getSheetImpl(m_nSheet)) != null) {
                if (super.getFirst()) {
                    return true;
                }
            }
            else {
                break;
            }
        }
        return false;
    }
}
