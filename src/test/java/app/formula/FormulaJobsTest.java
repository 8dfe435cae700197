/*
 * Checks formula behavior through two entry paths. One is Sheet.setEntry with a leading equals
 * sign, on a book from initBook. The other is SpreadsheetModel calls on a book made with a
 * CellGroup and init(true), where setFormula takes text without the sign and acts on the sheet
 * picked with setSheet. Each test enters values and formulas, calls book.recalc, then reads back
 * the formula text with any leading equals sign removed, and the computed number or shown text.
 * Together they cover evaluation, functions, errors, and how references follow inserted, deleted
 * or copied rows, ranges and sheets.
 */
package app.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mirafen.ss.Book;
import com.mirafen.ss.FormulaParseException;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.SpreadsheetModel;
import com.mirafen.util.CellGroup;
import com.mirafen.util.CellValue;
import com.mirafen.util.EditException;
import org.junit.jupiter.api.Test;

/**
 * The formula jobs, entered in cells as a user types them.
 */
class FormulaJobsTest
{
    /**
     * Reads the cell's value into a fresh CellValue and returns its number part; only meaningful
     * for cells expected to hold numbers.
     */
    private static double number(Sheet sheet, int row, int col)
    {
        CellValue value = new CellValue();
        sheet.getValue(row, col, value);
        return value.getNumber();
    }

    /**
     * Fills column A downward from row 0, so (book, 1, 2, 3) gives A1=1, A2=2 and A3=3.
     */
    private static Sheet sheetWithColumnA(Book book, double... values) throws Exception
    {
        Sheet sheet = book.getSheet(0);
        for (int i = 0; i < values.length; i++)
            sheet.setNumber(i, 0, values[i]);
        return sheet;
    }

    @Test
    void formulaIsParsedShownEvaluatedAndRecalculated() throws Exception
    {
        Book book = new Book();
        book.initBook();
        Sheet sheet = sheetWithColumnA(book, 1, 2, 3);
        sheet.setEntry(0, 1, "=SUM(A1:A3)*2");
        sheet.setEntry(1, 1, "=IF(B1>0,\"yes\",\"no\")");
        // A:A is all of column A, 1+2+3=6. $1:$1 is sheet row 1, holding A1=1 and B1=12, so the
        // result is 6+1+12=19; the formula sits in row 3, so it is not inside either area.
        sheet.setEntry(2, 1, "=SUM(A:A)+SUM($1:$1)");
        book.recalc();
        // The read-back text may carry a leading equals sign, so the sign is removed before
        // comparing.
        assertEquals("SUM(A1:A3)*2", sheet.getFormula(0, 1).replaceFirst("^=", ""));
        assertEquals("SUM(A:A)+SUM($1:$1)", sheet.getFormula(2, 1).replaceFirst("^=", ""));
        assertEquals(6 + 1 + 12, number(sheet, 2, 1));
        assertEquals(12, number(sheet, 0, 1));
        assertEquals("yes", sheet.getText(1, 1));

        // A1 becomes 10, so the sum is 15 and B1 becomes 30 after the next recalc.
        sheet.setNumber(0, 0, 10);
        book.recalc();
        assertEquals(30, number(sheet, 0, 1));
    }

    @Test
    void lowerCaseFunctionNameIsFound() throws Exception
    {
        Book book = new Book();
        book.initBook();
        Sheet sheet = sheetWithColumnA(book, 1, 2, 3);
        // The lower-case name is matched and shown in upper case.
        sheet.setEntry(0, 1, "=sum(A1:A3)");
        book.recalc();
        assertEquals("SUM(A1:A3)", sheet.getFormula(0, 1).replaceFirst("^=", ""));
        assertEquals(6, number(sheet, 0, 1));
    }

    @Test
    void functionsGiveTheirResults() throws Exception
    {
        Book book = new Book();
        book.initBook();
        Sheet sheet = sheetWithColumnA(book, 2, 3, 4);
        sheet.setEntry(0, 1, "=PRODUCT(A1:A3)");
        sheet.setEntry(1, 1, "=MAX(A1:A3,7)");
        // Only 3 and 4 are above 2, so SUMIFS gives 7.
        sheet.setEntry(2, 1, "=SUMIFS(A1:A3,A1:A3,\">2\")");
        // Commas separate columns and semicolons rows in the array constant; all four values add
        // to 10.
        sheet.setEntry(3, 1, "=SUM({1,2;3,4})");
        // a table's total row: codes above 100 leave out hidden rows
        sheet.setEntry(4, 1, "=SUBTOTAL(9,A1:A3)");
        // Code 9 adds all three values (9); code 109 skips the hidden row holding 2, giving 7.
        sheet.setEntry(5, 1, "=SUBTOTAL(109,A1:A3)");
        // Column C is empty, so PRODUCT receives no numbers.
        sheet.setEntry(6, 1, "=PRODUCT(C1:C3)");
        // Hides row 0, the one holding A1=2; PRODUCT and code 9 still count it.
        sheet.setRowHidden(0, 0, true);
        book.recalc();
        assertEquals(24, number(sheet, 0, 1));
        assertEquals(7, number(sheet, 1, 1));
        assertEquals(7, number(sheet, 2, 1));
        assertEquals(10, number(sheet, 3, 1));
        assertEquals(9, number(sheet, 4, 1));
        assertEquals(7, number(sheet, 5, 1));
        // the product of no numbers is 0
        assertEquals(0, number(sheet, 6, 1));
    }

    @Test
    void anEmptyCellIsEmptyTextToOperatorsAndZeroAsAResult() throws Exception
    {
        Book book = new Book();
        book.initBook();
        Sheet sheet = book.getSheet(0);
        // Empty A1 compares equal to empty text.
        sheet.setEntry(0, 1, "=IF(A1=\"\",\"empty\",\"full\")");
        sheet.setEntry(1, 1, "=A1&\"x\"");
        sheet.setEntry(2, 1, "=A1");
        book.recalc();
        assertEquals("empty", sheet.getText(0, 1));
        assertEquals("x", sheet.getText(1, 1));
        // A formula that only refers to an empty cell shows 0.
        assertEquals("0", sheet.getText(2, 1));
    }

    @Test
    void countPassesOverErrorsAndText() throws Exception
    {
        Book book = new Book();
        book.initBook();
        Sheet sheet = sheetWithColumnA(book, 1, 2);
        // A3 holds an error, which COUNT passes over, so only A1 and A2 count.
        sheet.setEntry(2, 0, "=1/0");
        sheet.setEntry(0, 1, "=COUNT(A1:A3)");
        // Text given directly as an argument is not counted either, leaving only the 1.
        sheet.setEntry(1, 1, "=COUNT(1,\"a\")");
        book.recalc();
        assertEquals("2", sheet.getText(0, 1));
        assertEquals("1", sheet.getText(1, 1));
    }

    @Test
    void errorsAndCircularReferencesAreReported() throws Exception
    {
        Book book = new Book();
        book.initBook();
        Sheet sheet = book.getSheet(0);
        // An unclosed argument list throws when set instead of being stored as a cell error.
        assertThrows(FormulaParseException.class, () -> sheet.setFormula(0, 0, "SUM(1,"));

        sheet.setEntry(0, 1, "=1/0");
        sheet.setEntry(0, 2, "=NoSuchName");
        // MAX takes on the #DIV/0! of B1 rather than skipping it.
        sheet.setEntry(0, 3, "=MAX(B1,1)");
        sheet.setEntry(0, 4, "=1+\"a\"");
        // The space is the intersection operator; D1:D2 and D3:D4 share no cell, giving #NULL!.
        sheet.setEntry(0, 5, "=SUM(D1:D2 D3:D4)");
        sheet.setEntry(0, 6, "=SQRT(-1)");
        // A rate of -1 makes 1+rate zero, so the discounting divides by zero.
        sheet.setEntry(0, 7, "=NPV(-1,1)");
        // A2 and B2 refer to each other; the finder, started at A2, reports the cycle.
        sheet.setEntry(1, 0, "=B2");
        sheet.setEntry(1, 1, "=A2");
        book.recalc();
        assertEquals("#DIV/0!", sheet.getText(0, 1));
        assertEquals("#NAME?", sheet.getText(0, 2));
        assertEquals("#DIV/0!", sheet.getText(0, 3));
        assertEquals("#VALUE!", sheet.getText(0, 4));
        assertEquals("#NULL!", sheet.getText(0, 5));
        assertEquals("#NUM!", sheet.getText(0, 6));
        assertEquals("#DIV/0!", sheet.getText(0, 7));

        CircularRefFinder finder = new CircularRefFinder(sheet);
        finder.startFind((FormulaCell) sheet.getCell(1, 0), 1, 0);
        assertFalse(finder.getCircular().isEmpty());
    }

    @Test
    void formulaFollowsAnInsertedRow() throws Exception
    {
        Book book = new Book(new CellGroup());
        book.init(true);
        SpreadsheetModel model = new SpreadsheetModel(book);
        model.setNumSheets(2);
        model.setSheet(1);
        // The second sheet refers to A2 of Sheet1, the first sheet.
        model.setFormula(0, 0, "Sheet1!A2*10");
        model.setSheet(0);
        model.setNumber(0, 0, 1);
        model.setNumber(1, 0, 2);
        model.setFormula(2, 0, "SUM(A1:A2)");
        // Inserts row 0 across columns 0 to 16383, moving the 1 and 2 to rows 1 and 2 and the sum
        // to row 3.
        model.insertRange(0, 0, 0, 16383, (short) 3);
        book.recalc();
        assertEquals("SUM(A2:A3)", model.getFormula(3, 0).replaceFirst("^=", ""));
        // The moved sum still adds 1+2.
        assertEquals(3, model.getNumber(3, 0));
        // A reference from another sheet follows the moved cells too.
        model.setSheet(1);
        assertEquals("Sheet1!A3*10", model.getFormula(0, 0).replaceFirst("^=", ""));
        // The reference from the other sheet now reads A3, where the 2 moved, so the result is
        // 2*10.
        assertEquals(20, model.getNumber(0, 0));
    }

    @Test
    void referencesIntoDeletedRowsGiveRefError() throws Exception
    {
        Book book = new Book(new CellGroup());
        book.init(true);
        SpreadsheetModel model = new SpreadsheetModel(book);
        model.setNumSheets(2);
        // A1 to A6 hold 1 to 6.
        for (int i = 0; i < 6; i++)
            model.setNumber(i, 0, i + 1);
        model.setFormula(0, 2, "SUM(A1:A3)");
        model.setFormula(1, 2, "A3*2");
        model.setFormula(5, 2, "A6+1");
        model.setSheet(1);
        model.setFormula(0, 0, "Sheet1!A4+1");
        model.setSheet(0);
        // Deletes rows 2 and 3, which hold A3 and A4, across all columns; A5 and A6 move up to
        // rows 2 and 3.
        model.deleteRange(2, 0, 3, 16383, (short) 3);
        book.recalc();
        // An area whose end was deleted ends before the deleted rows; a reference into them is #REF!.
        assertEquals("SUM(A1:A2)", model.getFormula(0, 2).replaceFirst("^=", ""));
        // 1+2, the cells of A1:A3 that remain.
        assertEquals(3, model.getNumber(0, 2));
        assertEquals("#REF!*2", model.getFormula(1, 2).replaceFirst("^=", ""));
        assertEquals("#REF!", model.getText(1, 2));
        // The formula from C6 moved up to C4, and its A6 became A4, which still holds 6.
        assertEquals("A4+1", model.getFormula(3, 2).replaceFirst("^=", ""));
        assertEquals(7, model.getNumber(3, 2));
        model.setSheet(1);
        assertEquals("Sheet1!#REF!+1", model.getFormula(0, 0).replaceFirst("^=", ""));
        assertEquals("#REF!", model.getText(0, 0));
    }

    @Test
    void aWholeColumnStaysWholeWhenARowIsInsertedAbove() throws Exception
    {
        Book book = new Book(new CellGroup());
        book.init(true);
        SpreadsheetModel model = new SpreadsheetModel(book);
        model.setNumber(0, 0, 1);
        model.setFormula(0, 2, "SUM(A:A)");
        // After the insert the formula sits in C2 and A1 is a new cell; SUM(A:A) stays a whole
        // column and so takes in the new A1.
        model.insertRange(0, 0, 0, 16383, (short) 3);
        model.setNumber(0, 0, 10);
        book.recalc();
        assertEquals("SUM(A:A)", model.getFormula(1, 2).replaceFirst("^=", ""));
        // 10 in the new A1 plus the 1 that moved to A2.
        assertEquals(11, model.getNumber(1, 2));
    }

    @Test
    void anAreaOnlyPartlyInCellsShiftedRightKeepsItsPlace() throws Exception
    {
        Book book = new Book(new CellGroup());
        book.init(true);
        SpreadsheetModel model = new SpreadsheetModel(book);
        for (int i = 0; i < 3; i++)
            model.setNumber(i, 0, i + 1);
        model.setFormula(0, 3, "SUM(A1:A3)");
        // Only cell A1 moves right by one, so the formula goes from D1 to E1 and the 1 leaves
        // column A; A1:A3 keeps its reference and now adds 2+3=5.
        model.insertRange(0, 0, 0, 0, (short) 1);
        book.recalc();
        assertEquals("SUM(A1:A3)", model.getFormula(0, 4).replaceFirst("^=", ""));
        assertEquals(5, model.getNumber(0, 4));
    }

    @Test
    void anAreaWhoseFirstRowsAreDeletedStartsWhereTheRestMoved() throws Exception
    {
        Book book = new Book(new CellGroup());
        book.init(true);
        SpreadsheetModel model = new SpreadsheetModel(book);
        for (int i = 0; i < 4; i++)
            model.setNumber(i, 0, i + 1);
        model.setFormula(9, 2, "SUM(A2:A4)");
        // Deleting rows 0 and 1 moves the formula from C10 to C8; its area lost A2 and now starts
        // at A1, where A3 moved, covering 3+4=7.
        model.deleteRange(0, 0, 1, 16383, (short) 3);
        book.recalc();
        assertEquals("SUM(A1:A2)", model.getFormula(7, 2).replaceFirst("^=", ""));
        assertEquals(7, model.getNumber(7, 2));
    }

    @Test
    void arrayFormulaFollowsAnInsertedRow() throws Exception
    {
        Book book = new Book(new CellGroup());
        book.init(true);
        SpreadsheetModel model = new SpreadsheetModel(book);
        model.setNumber(0, 0, 1);
        model.setNumber(1, 0, 2);
        // The array formula fills B1:B2; after the insert it fills B2:B3 and reads the moved 1 and
        // 2.
        model.enterArrayFormula(0, 1, 1, 1, "=A1:A2*10");
        model.insertRange(0, 0, 0, 16383, (short) 3);
        book.recalc();
        assertEquals("A2:A3*10", model.getFormula(1, 1).replaceFirst("^=", ""));
        assertEquals(10, model.getNumber(1, 1));
        assertEquals(20, model.getNumber(2, 1));
    }

    @Test
    void aCopiedArrayFormulaFillsItsNewPlace() throws Exception
    {
        Book book = new Book(new CellGroup());
        book.init(true);
        SpreadsheetModel model = new SpreadsheetModel(book);
        model.setNumber(5, 0, 6);
        model.setNumber(6, 0, 7);
        model.enterArrayFormula(0, 1, 1, 1, "=A1:A2*10");
        // Copies the array B1:B2 to B6:B7; its relative A1:A2 becomes A6:A7, which hold 6 and 7.
        model.copyRange(5, 1, 6, 1, model, 0, 1, 1, 1, (short) 7);
        // beside itself, on the same rows
        model.copyRange(0, 3, 1, 3, model, 0, 1, 1, 1, (short) 7);
        book.recalc();
        assertEquals("A6:A7*10", model.getFormula(5, 1).replaceFirst("^=", ""));
        assertEquals(60, model.getNumber(5, 1));
        assertEquals(70, model.getNumber(6, 1));
        assertEquals("C1:C2*10", model.getFormula(1, 3).replaceFirst("^=", ""));
    }

    @Test
    void anEntryIntoPartOfAnArrayFormulaIsRefused() throws Exception
    {
        Book book = new Book(new CellGroup());
        book.init(true);
        SpreadsheetModel model = new SpreadsheetModel(book);
        model.enterArrayFormula(0, 1, 1, 1, "={1;2}");
        // Setting one cell of the array B1:B2 throws, and the array's first value, 1, is kept.
        assertThrows(EditException.class, () -> model.setEntry(0, 1, "5"));
        book.recalc();
        assertEquals(1, model.getNumber(0, 1));
    }

    @Test
    void formulaReadsAnotherSheetAndADefinedName() throws Exception
    {
        Book book = new Book(new CellGroup());
        book.init(true);
        SpreadsheetModel model = new SpreadsheetModel(book);
        model.setNumSheets(2);
        model.setSheet(1);
        model.setNumber(0, 0, 21);
        model.setSheet(0);
        model.setNumber(1, 0, 5);
        model.setFormula(0, 0, "Sheet2!A1*2");
        // The name points at A2 of Sheet1, which holds 5.
        model.setDefinedName("Five", "Sheet1!$A$2");
        model.setFormula(0, 1, "Five+1");
        // The 3-D reference adds A1 of both sheets: 42 from the first formula plus 21, giving 63.
        model.setFormula(0, 2, "SUM(Sheet1:Sheet2!A1)");
        book.recalc();
        assertEquals(42, model.getNumber(0, 0));
        assertEquals(6, model.getNumber(0, 1));
        assertEquals(63, model.getNumber(0, 2));

        model.setSheet(1);
        model.setNumber(0, 0, 50);
        model.setSheet(0);
        book.recalc();
        assertEquals(100, model.getNumber(0, 0));
        // 100 on Sheet1 plus 50 on Sheet2.
        assertEquals(150, model.getNumber(0, 2));
    }

    @Test
    void aCopiedSheetKeepsItsFormulas() throws Exception
    {
        Book book = new Book(new CellGroup());
        book.init(true);
        SpreadsheetModel model = new SpreadsheetModel(book);
        model.setNumber(0, 0, 2);
        model.setFormula(0, 1, "A1*3");
        // Copies the sheet to index 1; the copy's formula reads the copy's own A1, 5*3=15, while
        // the original keeps 2*3=6.
        model.copySheet(1);
        model.setSheet(1);
        model.setNumber(0, 0, 5);
        book.recalc();
        assertEquals("A1*3", model.getFormula(0, 1).replaceFirst("^=", ""));
        assertEquals(15, model.getNumber(0, 1));
        model.setSheet(0);
        assertEquals(6, model.getNumber(0, 1));
    }

    @Test
    void sheetReferencesFollowInsertedAndDeletedSheets() throws Exception
    {
        Book book = new Book(new CellGroup());
        book.init(true);
        SpreadsheetModel model = new SpreadsheetModel(book);
        model.setNumSheets(3);
        model.setSheet(1);
        model.setNumber(0, 0, 2);
        model.setSheet(2);
        model.setNumber(0, 0, 3);
        model.setSheet(0);
        model.setFormula(0, 0, "Sheet3!A1*10");
        model.setFormula(1, 0, "SUM(Sheet2:Sheet3!A1)");
        // Inserting one sheet at index 1 shifts the other two sheets up; the direct reference
        // still gives 3*10 and the range still adds 2+3.
        model.insertSheets(1, 1);
        model.setSheet(0);
        book.recalc();
        assertEquals("Sheet3!A1*10", model.getFormula(0, 0).replaceFirst("^=", ""));
        assertEquals(30, model.getNumber(0, 0));
        assertEquals(5, model.getNumber(1, 0));

        // After the insert, index 3 holds the sheet with the 3. Deleting it turns the direct
        // reference into #REF! and shrinks the range to Sheet2 alone, which holds 2.
        model.deleteSheets(3, 1);
        model.setSheet(0);
        book.recalc();
        assertEquals("#REF!", model.getText(0, 0));
        assertEquals("SUM(Sheet2!A1)", model.getFormula(1, 0).replaceFirst("^=", ""));
        assertEquals(2, model.getNumber(1, 0));
    }

    @Test
    void formulaPackageFunctionsGiveTheirResults() throws Exception
    {
        Book book = new Book(new CellGroup());
        book.init(true);
        SpreadsheetModel model = new SpreadsheetModel(book);
        model.setText(0, 0, "apple");
        model.setText(1, 0, "apricot");
        model.setText(2, 0, "banana");
        model.setNumber(0, 1, 1);
        model.setNumber(1, 1, 2);
        model.setNumber(2, 1, 4);
        // ap* matches apple and apricot, adding 1+2=3; *an* matches only banana.
        model.setFormula(0, 2, "SUMIF(A1:A3,\"ap*\",B1:B3)");
        model.setFormula(1, 2, "COUNTIF(A1:A3,\"*an*\")");
        // Each value is divided by 1.1 raised to its position, 1 to 3.
        model.setFormula(2, 2, "NPV(0.1,B1:B3)");
        // 1*(1+1)*(1+2)*(1+4)=30.
        model.setFormula(3, 2, "FVSCHEDULE(1,B1:B3)");
        // The data against itself lie on a straight line, so the standard error is 0.
        model.setFormula(4, 2, "STEYX(B1:B3,B1:B3)");
        model.setFormula(5, 2, "FREQUENCY(B1:B3,B2)");
        // a sum range of one cell stands for one of the criteria range's size
        model.setFormula(6, 2, "SUMIF(A1:A3,\"ap*\",B1)");
        book.recalc();
        assertEquals(3, model.getNumber(0, 2));
        assertEquals(1, model.getNumber(1, 2));
        assertEquals(1 / 1.1 + 2 / 1.21 + 4 / 1.331, model.getNumber(2, 2), 1e-9);
        assertEquals(30, model.getNumber(3, 2));
        assertEquals(0, model.getNumber(4, 2));
        // The first element of the counts: the values up to the bin 2.
        assertEquals(2, model.getNumber(5, 2));
        // The one-cell B1 widened to B1:B3 gives the same 1+2=3.
        assertEquals(3, model.getNumber(6, 2));
    }

    @Test
    void arrayFormulaFillsItsRange() throws Exception
    {
        Book book = new Book(new CellGroup());
        book.init(true);
        SpreadsheetModel model = new SpreadsheetModel(book);
        model.setNumber(0, 1, 1);
        model.setNumber(1, 1, 2);
        model.setNumber(2, 1, 4);
        // B1:B3*2 fills C1:C3 with 2, 4 and 8, and each cell of the array shows the whole formula.
        model.enterArrayFormula(0, 2, 2, 2, "=B1:B3*2");
        // One bin gives two counts: 2 values up to 2, then 1 above it (the 4).
        model.enterArrayFormula(0, 3, 1, 3, "=FREQUENCY(B1:B3,B2)");
        // B1=1 fails the test and gives 0; B3=4 passes and gives itself.
        model.enterArrayFormula(0, 4, 2, 4, "=IF(B1:B3>1,B1:B3,0)");
        book.recalc();
        assertEquals(2, model.getNumber(0, 2));
        assertEquals(4, model.getNumber(1, 2));
        assertEquals(8, model.getNumber(2, 2));
        assertEquals("B1:B3*2", model.getFormula(2, 2).replaceFirst("^=", ""));
        assertEquals(2, model.getNumber(0, 3));
        assertEquals(1, model.getNumber(1, 3));
        // An array condition is taken cell by cell.
        assertEquals(0, model.getNumber(0, 4));
        assertEquals(4, model.getNumber(2, 4));
    }
}
