package com.mirafen.spreadsheet;

import com.mirafen.ss.DefinedName;
import com.mirafen.ss.FormulaContainer;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.SheetCell;

/**
 * Iterates over the formulas of the workbook: those of the sheet cells, then
 * those of the defined names and of the validation rules.
 */
public final class BookCellIterator {
    private Book book; // the book after first()
    private boolean first;

    /**
     * With the counts at -1, next() called before first() falls through every stage and returns
     * false.
     */
    private int sheetCount = -1; // number of sheets in 'book'
    private int sheetIndex; // which of 'sheetCount' is currently iterating.
    private Sheet currentSheet; // set to corresponding sheet in 'book'

    private int definedNameCount = -1;
    private int definedNameIndex;
    private DefinedName currentDefinedName;

    private int validationRuleCount = -1;
    private int validationRuleIndex;

    FormulaContainer currentFormulaHolder;

    /**
     * Iterates over cells of one sheet.
     */
    private FormulaCellIterator formulaCells = new FormulaCellIterator();

    /**
     * Returns the Sheet which contains the current cell. If the current formula
     * doesn't belong to a sheet cell, the sheet of the current defined name is
     * returned, or null.
     */
    public Sheet getSheet() {
        return currentSheet != null ? currentSheet //
                : currentDefinedName != null ? currentDefinedName.m_sheet //
                : null; //
    }

    /**
     * Returns the current Cell, or null.
     */
    public SheetCell getCell() {
        return currentSheet != null ? formulaCells.getCell() : null;
    }

    /**
     * Returns the row of the current cell, or -1.
     */
    public int getRow() {
        return currentSheet != null ? formulaCells.getRow() : -1;
    }

    /**
     * Returns the column of the current cell, or -1.
     */
    public int getCol() {
        return currentSheet != null ? formulaCells.getCol() : -1;
    }

    /**
     * Returns the current FormulaHolder.
     */
    public FormulaContainer getFormulaContainer() {
        return currentSheet != null ? formulaCells.getFormulaContainer()
                : currentFormulaHolder;
    }

    /**
     * Resets every position and starts again. When wild is true, iteration ends after the sheet
     * cells, and defined names and validation rules are skipped. Returns false if nothing is
     * found.
     */
    public boolean first(Book b, boolean wild) {
        book = b;
        first = wild;
        sheetCount = book.getSheetCount();
        // Starts at -1 so that the first increment in next() lands on sheet 0. The same holds for
        // the other two indexes.
        sheetIndex = -1;
        definedNameCount = book.getDefinedNameCount();
        definedNameIndex = -1;
        validationRuleCount = book.getValidationRuleCount();
        validationRuleIndex = -1;
        return next();
    }

    public boolean next() {
        if (sheetIndex < sheetCount) {
            if (sheetIndex >= 0 && formulaCells.next()) {
                return true;
            }

            while (++sheetIndex < sheetCount) {
                currentSheet = book.getSheetImpl(sheetIndex);
                if (formulaCells.first(currentSheet, first)) {
                    return true;
                }
            }
        }

        // Clearing the sheet switches the getters over to currentFormulaHolder.
        currentSheet = null;
        if (first) {
            return false;
        }
        while (++definedNameIndex < definedNameCount) {
            currentFormulaHolder = currentDefinedName = book
                    .getDefinedName(definedNameIndex);
            // Null names are skipped. The same applies to null validation rules.
            if (currentFormulaHolder != null) {
                return true;
            }
        }
        // Cleared so that getSheet returns null while validation rules are being visited.
        currentDefinedName = null;
        for (;;) {
            if (++validationRuleIndex >= validationRuleCount) {
                return false;
            }
            currentFormulaHolder = book
                    .getValidationRule(validationRuleIndex);
            if (currentFormulaHolder != null) {
                return true;
            }
        }
    }
}
