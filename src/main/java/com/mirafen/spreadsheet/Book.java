package com.mirafen.spreadsheet;

import com.mirafen.util.CellGroup;

/**
 * The workbook under the name that the com.mirafen.spreadsheet files use: the same class as
 * com.mirafen.ss.Book (this package is the second name of com.mirafen.ss).
 */
public class Book extends com.mirafen.ss.Book {

    public Book() {
    }

    public Book(CellGroup group) {
        super(group);
    }

    /**
     * @param neverRecalc true for a book that never recalculates, such as an undo copy
     */
    public Book(CellGroup group, boolean neverRecalc) {
        super(group, neverRecalc);
    }
}
