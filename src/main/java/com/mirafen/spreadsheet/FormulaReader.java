package com.mirafen.spreadsheet;

import com.mirafen.ss.Formula;
import com.mirafen.ss.Sheet;

import com.mirafen.util.CellFileException;

import java.io.IOException;

/**
 * Callback interface for reading formulas from a spreadsheet (.XLS file).
 */
public interface FormulaReader
{
    /**
     * Gets a Formula by its index.
     */
    public Formula getFormulaFromIndex(int externSheet, int index)
        throws Exception;

    /**
     * Reads an extern name.
     */
    void readExternName(String name, boolean isGlobal, int supIndex);

    /**
     * Gets a Sheet by its old index.
     */
    Sheet getSheetFromOldIndex(int index);

    /**
     * Reads an EXTERN_SHEET record.
     */
    void readExternSheet(Sheet sheet, int referenceCount,
        ExternNameTable nameTable);

    /**
     * Reads a 2nd format of EXTERN_SHEET record.
     */
    void readExternSheet(int sup, int sup2, int i, int supCount, int flags);

    /**
     * Reads the formula.
     * 
     * @param row
     *            The row containing the formula.
     * @param col
     *            The column containing the formula.
     */
    Formula readFormula(byte[] ptgs, int length, int offset,
        int readBytes, Sheet sheet, int row, int col, int flags);

    /**
     * Reads formula data from the given reader. Any failure propagates as an Exception.
     */
    void readFormulas(BinaryReader ole) throws Exception;

    /**
     * Reads a SUP (external-reference) book.
     */
    void readSupBook(boolean sameBook, boolean addIn, String ref,
        String[] sheetNames);

    /**
     * These shared callbacks each take a name. readSharedVRef takes the row span from firstRow to
     * lastRow.
     */
    void readSharedVName(String name);

    void readSharedGrouping(String name);

    void readSharedField(String name);

    void readSharedVRef(int firstRow, int lastRow);

    /**
     * Reads from ole and returns the resulting range source. It may fail with a CellFileException or an
     * IOException.
     */
    com.mirafen.ss.SheetReference readConsolidationRange(BinaryReader ole, boolean paletteInit)
        throws CellFileException, IOException;

    /**
     * Finishes reading the globals.
     * 
     * @see #getFormulaFromIndex
     */
    void finishGlobals() throws CellFileException;

    /**
     * Counterpart of finishGlobals for one sheet.
     */
    void finishSheet(Sheet sheet) throws CellFileException;
}
