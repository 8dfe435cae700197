/*
 * Formula text comes in as a String, StringParser or CharBuffer and leaves parse as a
 * CompiledFormula. evaluate turns a compiled formula, or raw text, into a RangeValue at a
 * position, and unparse writes a compiled formula back out as a CharBuffer. A position is given
 * either as sheet, row and column or as a ReferenceSource. Most check, invalidate and recalc
 * methods act on a Book or on all books, while recalc(Sheet, int, int) targets one cell.
 */
package com.mirafen.spreadsheet;

import com.mirafen.ss.Book;
import com.mirafen.ss.Sheet;

import com.mirafen.ss.TArea;
import com.mirafen.util.ArrayLiteral;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CollationBase;
import com.mirafen.util.FormulaContext;
import com.mirafen.util.CellGroup;
import com.mirafen.util.StringParser;

/**
 * What a book asks of its formula engine: parsing, writing back as text, evaluating and
 * recalculating. BookRegistry stands in for it when no engine class loads.
 */
public interface CalcEngine
{
    void init(BookRegistry registry, CellGroup group);

    /**
     * Recalculation can be interrupted: checkRecalc and the book-wide recalc declare
     * InterruptedException, while the single-cell recalc and the other check methods do not.
     */
    void checkRecalc(Book book, boolean recheck, boolean clearDep) throws InterruptedException;
    void checkSupBooks();
    void checkSharedFields();
    void checkEverything();
    void checkInvokeLater(Book book);

    RangeValue evaluate(CompiledFormula formula, Sheet sheet, int row, int col, boolean clear);
    RangeValue evaluate(CompiledFormula formula, Sheet sheet, int row, int col, boolean fallback, boolean lax);
    /**
     * This is the only evaluate form that takes formula text rather than a CompiledFormula, and it
     * also takes a FormulaContext.
     */
    RangeValue evaluate(String formula, Sheet sheet, int row, int col, boolean fallback, FormulaContext context);
    RangeValue evaluate(CompiledFormula formula, Sheet sheet, ReferenceSource source);
    RangeValue getValue();

    void fixupCopySheets(Book book, Book book2, Sheet[] sheets);

    Cell.Factory getCellFactory();
    Cell getFormulaCell(Sheet sheet, CellFormatSettings format, int row, int col, CompiledFormula formula);
    String getFunctionName(int fnNo, short func);

    void invalidateSupBooks();
    void invalidateSharedFields();
    void invalidateSharedGroupings();
    void invalidateSharedVirtualNames();
    void invalidateAllDataExtensions();
    void setEverythingToUnused();
    void scheduleGC();

    boolean isValidNameFirstChar(CollationBase collationBase, short c);
    boolean isValidNameChar(CollationBase collationBase, short c);

    /**
     * These conversions build a CompiledFormula from a value rather than from text. The number,
     * array and cell-value forms may throw ChartException, and the area forms declare none.
     */
    CompiledFormula numberToFormula(double value) throws ChartException;
    CompiledFormula areaToFormula(TArea area);
    CompiledFormula areaToFormula(Sheet sheet, Book book, TArea area);
    CompiledFormula arrayToFormula(ArrayLiteral literal) throws ChartException;
    CompiledFormula valueToFormula(CellValue value) throws ChartException;

    /**
     * The four parse forms differ only in how the text or position arrives. Each also takes a
     * short[] and a FormulaContext and may throw ChartException.
     */
    CompiledFormula parse(String str, Book book, Sheet sheet, int row, int col, int limit, short[] compiled, FormulaContext context) throws ChartException;
    CompiledFormula parse(StringParser str, Book book, Sheet sheet, int row, int col, int limit, short[] compiled, FormulaContext context) throws ChartException;
    CompiledFormula parse(CharBuffer buffer, Book book, Sheet sheet, int row, int col, int limit, short[] compiled, FormulaContext context) throws ChartException;
    CompiledFormula parse(CharBuffer buffer, Book book, ReferenceSource source, short[] compiled, FormulaContext context) throws ChartException;

    void recalc(Book book, boolean minimum, boolean nothrow) throws InterruptedException;
    void recalc(Sheet sheet, int row, int col);

    /**
     * Unlike parse, unparse declares no checked exception, and it returns the text in a
     * CharBuffer.
     */
    CharBuffer unparse(boolean notation, CompiledFormula b, Book book, Sheet sheet, int row, int col, FormulaContext context);
    CharBuffer unparse(CompiledFormula b, Book book, Sheet sheet, int row, int col, FormulaContext context);
    CharBuffer unparse(CompiledFormula f0, Book book, Sheet sheet, int row, int col, FormulaContext context, int someCode);
    CharBuffer unparse(CompiledFormula f1, Book book, Sheet sheet, int row, int col, FormulaContext context, int someCode, ParsedFormulaElement parsed);
    CharBuffer unparse(CompiledFormula f1, Book book, ReferenceSource source, FormulaContext context);

    SavepointEdit getUndoableBookEdit(Book book);
}
