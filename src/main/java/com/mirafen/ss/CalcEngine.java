/*
 * Declares the engine as a Shareable interface whose one default method, rangeToFormula, turns a
 * LockResult into a formula through areaToFormula, while every other method is left for the engine
 * class. Most operations come as overload families that share their tail arguments, a book, a
 * sheet, a position and a LocaleInfo, and differ in what supplies the text or the position: a
 * String, StringParser or CharBuffer for parse, or a FormulaContext or IndexTokenSource instead of
 * a sheet and cell for evaluate, parse and unparse. The parse and number-to-formula calls declare
 * FormulaParseException, and the recalc and check calls that may wait declare
 * InterruptedException.
 */
package com.mirafen.ss;

import app.filter.Database;
import app.formula.SupBook;
import com.mirafen.util.CellGroup;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.Shareable;
import com.mirafen.util.LocaleInfo;
import com.mirafen.util.StringParser;
import com.mirafen.util.WeightTableBase;

/**
 * What the books of a manager ask of their formula engine: parsing, writing back as text,
 * evaluating, recalculating and keeping references right as cells and sheets move. BookManager
 * stands in for it until getCalcEngine has made the engine.
 */
public interface CalcEngine extends Shareable
{
    void checkGC(boolean excessPermGen) throws InterruptedException;
    void checkSupBooks();
    void checkSharedFields();
    void checkEverything();
    /**
     * checkRecalc, like checkGC and the first recalc, declares InterruptedException, so every
     * caller must catch it or pass it on.
     */
    void checkRecalc(Book book, boolean bStart, boolean bDirty) throws InterruptedException;
    void checkInvokeLater(Book book);
    FormulaResult evaluate(Formula formula, Sheet sheet, int iExternalRow, int iExternalCol, boolean global);
    /**
     * The same call as the overload above with an added recalc flag.
     */
    FormulaResult evaluate(Formula formula, Sheet sheet, int iExternalRow, int iExternalCol, boolean global, boolean recalc);
    FormulaResult evaluate(String formula, Sheet sheet, int iExternalRow, int iExternalCol, boolean global, LocaleInfo locale);
    FormulaResult evaluate(Formula formula, Sheet sheet, FormulaContext fc);
    FormulaResult evaluate(Formula formula, Sheet sheet, IndexTokenSource tokenIndex);
    /**
     * One call carries a source rectangle with row and column offsets, the book it came from, a
     * destination rectangle, insert counts and a cascadedChanges value.
     */
    void fixup(Book book, int row1, int col1, int row2, int col2, int rowOffset, int colOffset, Book fromBook, int newRow1, int newCol1, int newRow2, int newCol2, int rowInsert, int colInsert, int cascadedChanges);
    void fixupRefsTo(DefinedName name);
    /**
     * The two fixupSheets forms describe a sheet change either as an array of new indexes or as an
     * offset, a starting index and a count.
     */
    void fixupSheets(Book book, int[] newSheetIndexes);
    void fixupSheets(Book book, int offset, int index, int count);
    void fixupCopySheets(Book dstBook, Book srcBook, Sheet[] srcSheets);
    void gc();
    SheetCell.Factory getCellFactory();
    SheetCell getFormulaCell(Sheet sheet, SharedCellFormat format, int row, int col, Formula formula);
    /** The name of built-in function number func in UI locale lcid. */
    String getFunctionName(int lcid, short func);
    /** A formula that is the array constant of the values. */
    Formula arrayToFormula(com.mirafen.util.ConstantArray array);
    Extractor getReader(Book book, short readerType, boolean refChanged);
    RelatedBooks getRelatedBooks(Book book);
    FormulaResult getValue();
    FormulaWriter getWriter(Book book, short writerType, boolean refChanged);
    void init(BookManager manager, CellGroup group);
    void invalidateOrder(Book book);
    void invalidateRecalc(Book book);
    void invalidateSupBooks();
    boolean isNeedsRecalc(Book book);
    /**
     * numberToFormula and valueToFormula declare FormulaParseException, while nameToFormula and
     * areaToFormula declare none.
     */
    Formula numberToFormula(double value) throws FormulaParseException;
    Formula valueToFormula(CellValue value) throws FormulaParseException;
    Formula nameToFormula(DefinedName name);
    Formula nameToFormula(Book sourceBook, Book currentBook, DefinedName name);
    /**
     * The first four parse overloads take the same sheet, position, flags, tableIndex and locale
     * arguments and differ only in the text source: a String, a StringParser, a StringParser with
     * a TableReferenceResolver, or a CharBuffer.
     */
    Formula parse(String text, Book book, Sheet sheet, int getSheetRow, int getSheetColumn, int formulaFlags, short[] tableIndex, LocaleInfo locale) throws FormulaParseException;
    Formula parse(StringParser parser, Book book, Sheet sheet, int getSheetRow, int getSheetColumn, int formulaFlags, short[] tableIndex, LocaleInfo locale) throws FormulaParseException;
    Formula parse(StringParser parser, TableReferenceResolver resolver, Book book, Sheet sheet, int getSheetRow, int getSheetColumn, int formulaFlags, short[] tableIndex, LocaleInfo locale) throws FormulaParseException;
    Formula parse(CharBuffer buffer, Book book, Sheet sheet, int getSheetRow, int getSheetColumn, int formulaFlags, short[] tableIndex, LocaleInfo locale) throws FormulaParseException;
    /**
     * This form takes its position from a FormulaContext instead of a sheet and a cell.
     */
    Formula parse(CharBuffer formulaBuffer, Book book, FormulaContext editContext, short[] referenceNameIndex, LocaleInfo locale) throws FormulaParseException;
    /** A formula that may name the fields and items that tokenIndex reads, as a pivot table's calculated field. */
    Formula parse(CharBuffer formulaBuffer, Book book, IndexTokenSource tokenIndex, short[] referenceNameIndex, LocaleInfo locale) throws FormulaParseException;
    void recalc(Book book, boolean needsDependees, boolean forceNoReset) throws InterruptedException;
    void recalc(Sheet sheet, int row, int col);
    void scheduleGC();
    /**
     * Each unparse returns its text as a CharBuffer; the first adds a resolve flag, and the longer
     * forms add parseSettings and a FormulaToken range.
     */
    CharBuffer unparse(boolean resolve, Formula formula, Book book, Sheet sheet, int row, int column, LocaleInfo locale);
    CharBuffer unparse(Formula formula, Book book, Sheet sheet, int row, int column, LocaleInfo locale);
    CharBuffer unparse(Formula formula, Book book, Sheet sheet, int row, int column, LocaleInfo locale, int parseSettings);
    CharBuffer unparse(Formula formula, Book book, Sheet sheet, int row, int column, LocaleInfo locale, int parseSettings, FormulaToken range);
    /**
     * These two take their position from a FormulaContext or an IndexTokenSource, as the matching
     * evaluate and parse overloads do.
     */
    CharBuffer unparse(Formula formula, Book book, FormulaContext fc, LocaleInfo locale);
    CharBuffer unparse(Formula formula, Book book, IndexTokenSource tokenIndex, LocaleInfo locale);
    void invalidateSharedFields();
    void invalidateSharedGroupings();
    void invalidateSharedVirtualNames();
    void invalidateAllDataExtensions();
    void setEverythingToUnused();
    void beginResolveDataExtensions(NameResolver.BuilderListener listener, NameSource backingDbSource,
            NameSource metaDbSource, NameSource defaultDbSource);
    void endResolveDataExtensions();
    boolean isResolvingDataExtensions();
    /**
     * One form reads the range from a formula on a sheet with two function-kind flags, the other
     * from a sheet named by a String and a TArea.
     */
    SheetReference getConsolidationRange(Sheet sheet, Formula formula, boolean sumFunctions, boolean averageFunctions);
    SheetReference getConsolidationRange(Book book, String sheet, TArea range);
    Formula areaToFormula(Sheet sheet, Book book, TArea area);

    /**
     * The reference formula of a range of one area on one sheet, as areaToFormula gives it.
     */
    default Formula rangeToFormula(Book book, LockResult range)
    {
        // Only sheet 0 and area 0 of the range are read, so any further sheets or areas never
        // reach the formula; getArea is handed a new TArea on each call.
        return areaToFormula(range.getSheet(0), book, range.getArea(0, new TArea()));
    }
    /**
     * Both checks take a WeightTableBase and the character as a short.
     */
    boolean isValidNameFirstChar(WeightTableBase wt, short iChar);
    boolean isValidNameChar(WeightTableBase wt, short iChar);
    UndoableEdit getUndoableBookEdit(Book book);
    UndoableEdit getUndoableSheetEdit(Book book, LockResult area);
    Database createDatabase();
    SupBook makeExternalBook();
    SupBook addExternalBook(SupBook ourBooks, Book book);
}
