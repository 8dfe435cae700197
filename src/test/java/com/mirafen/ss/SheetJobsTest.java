package com.mirafen.ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirafen.CellException;
import com.mirafen.spreadsheet.FindReplaceInfo;
import com.mirafen.util.CellGroup;
import com.mirafen.util.NothingToPasteException;
import com.mirafen.util.SheetRangeException;
import org.junit.jupiter.api.Test;

/**
 * The workbook jobs, through the model API that com.mirafen.View drives, on a new
 * book set up as View sets one up.
 */
class SheetJobsTest
{
    private final Book book = new Book(new CellGroup());
    private final SpreadsheetModel model;

    SheetJobsTest()
    {
        book.init();
        book.onNewBook();
        model = new SpreadsheetModel(book);
    }

    private Sheet sheet()
    {
        return book.getSheet(0);
    }

    @Test
    void entriesReadBackAsValuesAndText() throws Exception
    {
        Sheet sheet = sheet();
        sheet.setNumber(0, 0, 5);
        sheet.setText(1, 0, "hello");
        sheet.setEntry(2, 0, "12.5");
        sheet.setFormula(3, 0, "A1*2+A3");
        book.recalc();
        assertEquals("hello", sheet.getText(1, 0));
        assertEquals(12.5, sheet.getNumber(2, 0));
        assertEquals("=A1*2+A3", sheet.getEntry(3, 0));
        assertEquals(22.5, sheet.getNumber(3, 0));
        assertEquals("22.5", sheet.getFormattedText(3, 0));
        // typed logicals, percents and dates keep their kind and take the format they were typed in
        sheet.setEntry(4, 0, "true");
        sheet.setEntry(5, 0, "12.5%");
        sheet.setEntry(6, 0, "1/2/2020");
        sheet.setEntry(7, 0, "1,234");
        assertEquals("TRUE", sheet.getFormattedText(4, 0));
        assertEquals(3, model.getType(4, 0));
        assertEquals(0.125, sheet.getNumber(5, 0));
        assertEquals("12.50%", sheet.getFormattedText(5, 0));
        assertEquals(43832.0, sheet.getNumber(6, 0));
        assertEquals("1/2/20", sheet.getFormattedText(6, 0));
        assertEquals("1,234", sheet.getFormattedText(7, 0));
    }

    @Test
    void wholeRowReferencesAreRangesNotNumbers() throws Exception
    {
        model.setNumber(0, 0, 1);
        model.setNumber(0, 1, 2);
        model.setNumber(2, 0, 10);
        model.setFormula(5, 5, "SUM(1:1)");
        assertEquals(3.0, model.getNumber(5, 5));
        model.setFormula(5, 5, "SUM($1:$3)");
        assertEquals(13.0, model.getNumber(5, 5));
    }

    @Test
    void badFormulasNamesPastesAndSheetDeletionsAreRefused() throws Exception
    {
        model.setNumber(0, 0, 5);
        assertThrows(FormulaParseException.class, () -> model.setFormula(0, 0, "SUM(A1"));
        assertThrows(FormulaParseException.class, () -> model.setEntry(0, 0, "=1+*2"));
        assertEquals(5.0, model.getNumber(0, 0));
        // a name that reads as a cell reference, or starts with a digit, is no name
        assertThrows(CellException.class, () -> model.setDefinedName("A1", "Sheet1!$A$1"));
        assertThrows(CellException.class, () -> model.setDefinedName("1x", "Sheet1!$A$1"));
        assertThrows(FormulaParseException.class, () -> model.setDefinedName("Good", "Sheet1!$A$"));
        model.setSelection(3, 3, 3, 3);
        assertThrows(NothingToPasteException.class, () -> model.editPaste());
        // a book keeps at least one sheet
        assertThrows(SheetRangeException.class, () -> model.deleteSheets(0, 0));
        assertEquals(1, model.getNumSheets());
    }

    @Test
    void insertingAndDeletingRowsMovesCellsAndReferences() throws Exception
    {
        model.setNumber(0, 0, 1);
        model.setNumber(1, 0, 2);
        model.setFormula(2, 0, "SUM(A1:A2)");
        model.insertRange(0, 0, 0, 16383, (short) 3);
        assertEquals(1.0, model.getNumber(1, 0));
        assertEquals("SUM(A2:A3)", model.getFormula(3, 0));
        model.deleteRange(0, 0, 0, 16383, (short) 3);
        assertEquals(2.0, model.getNumber(1, 0));
        assertEquals("SUM(A1:A2)", model.getFormula(2, 0));
    }

    @Test
    void clearFillDownAndSort() throws Exception
    {
        model.setText(5, 5, "x");
        model.clearRange(5, 5, 5, 5, (short) 3);
        assertEquals("", model.getText(5, 5));

        model.setNumber(10, 0, 7);
        model.setSelection(10, 0, 12, 0);
        model.editCopyDown();
        assertEquals(7.0, model.getNumber(12, 0));
        model.setSelection(10, 0, 10, 2);
        model.editCopyRight();
        assertEquals(7.0, model.getNumber(10, 2));

        model.setNumber(20, 0, 3);
        model.setNumber(21, 0, 1);
        model.setNumber(22, 0, 2);
        model.setFormula(20, 1, "A21*10");
        model.sort(20, 0, 22, 1, true, new int[] {1});
        assertEquals(1.0, model.getNumber(20, 0));
        assertEquals(3.0, model.getNumber(22, 0));
        // a sorted formula goes with its row and computes from its new place
        assertEquals("A23*10", model.getFormula(22, 1));
        assertEquals(30.0, model.getNumber(22, 1));

        model.insertSheets(1, 1);
        assertEquals(2, model.getNumSheets());
        model.deleteSheets(1, 1);
        assertEquals(1, model.getNumSheets());
    }

    @Test
    void aSortByTwoKeysOrdersByTheFirstKeyBeforeTheSecondKeysKindOfValue() throws Exception
    {
        model.setNumber(0, 0, 2);
        model.setNumber(0, 1, 5);
        model.setNumber(1, 0, 1);
        model.setText(1, 1, "x");
        model.setNumber(2, 0, 3);
        model.setNumber(2, 1, 1);
        model.sort(0, 0, 2, 1, true, new int[] {1, 2});
        assertEquals("1", model.getText(0, 0));
        assertEquals("x", model.getText(0, 1));
        assertEquals("3", model.getText(2, 0));
    }

    @Test
    void aCommaAfterTheDecimalsOfAFormatScalesTheNumberByThousands() throws Exception
    {
        model.setNumber(0, 0, 1234567);
        CellFormat format = model.getCellFormat(0, 0, 0, 0);
        format.setValueFormat("0.0,,\"M\"");
        model.setCellFormat(format, 0, 0, 0, 0);
        assertEquals("1.2M", model.getFormattedText(0, 0));
    }

    @Test
    void aSheetInsertedBeforeTheActiveOneOrMovedTakesTheEntriesAlone() throws Exception
    {
        model.setSelection(0, 0, 0, 0);
        model.editInsertSheets();
        assertEquals(0, model.getSheet());
        model.setNumber(0, 0, 5);
        assertEquals("5", model.getText(0, 0, 0));
        assertEquals("", model.getText(1, 0, 0));
        // the active sheet moved to the end stays the only selected one
        model.moveSheet(2);
        assertEquals(1, model.getSheet());
        model.setNumber(1, 1, 7);
        assertEquals("7", model.getText(1, 1, 1));
        assertEquals("", model.getText(0, 1, 1));
    }

    @Test
    void copyAndPasteShiftRelativeReferences() throws Exception
    {
        Sheet sheet = sheet();
        book.getLock();
        try {
            sheet.setNumber(0, 0, 4);
            sheet.setFormula(1, 0, "A1*2");
            sheet.editCopy(0, 0, 1, 0);
            sheet.editPaste(0, 2, 1, 2, false);
        } finally {
            book.releaseLock();
        }
        assertEquals(4.0, model.getNumber(0, 2));
        assertEquals("C1*2", model.getFormula(1, 2));
    }

    @Test
    void copyAndCutThroughTheModelsClipboard() throws Exception
    {
        model.setNumber(0, 0, 4);
        model.setFormula(1, 0, "A1*2");
        model.setSelection(0, 0, 1, 0);
        model.editCopy();
        model.setSelection(0, 3, 0, 3);
        model.editPaste();
        assertEquals(4.0, model.getNumber(0, 3));
        assertEquals("D1*2", model.getFormula(1, 3));
        // a cut cell moves, and the formulas that point at it follow
        model.setSelection(0, 0, 0, 0);
        model.editCut();
        model.setSelection(4, 4, 4, 4);
        model.editPaste();
        assertEquals(4.0, model.getNumber(4, 4));
        assertEquals(0, model.getType(0, 0));
        assertEquals("E5*2", model.getFormula(1, 0));
    }

    @Test
    void pasteSpecialTakesValuesFormatsOrFormulas() throws Exception
    {
        model.setNumber(0, 0, 4);
        model.setFormula(1, 0, "A1*2");
        CellFormat bold = new CellFormat(book);
        bold.setFontBold(true);
        model.setCellFormat(bold, 0, 0, 1, 0);
        model.setSelection(0, 0, 1, 0);
        model.editCopy();
        model.setSelection(0, 5, 0, 5);
        model.editPaste((short) 4);
        assertTrue(model.getCellFormat(1, 5, 1, 5).isFontBold());
        assertEquals(0, model.getType(1, 5));
        model.setSelection(0, 6, 0, 6);
        model.editPaste((short) 1);
        assertEquals("G1*2", model.getFormula(1, 6));
        assertFalse(model.getCellFormat(1, 6, 1, 6).isFontBold());
        // values come from the clipboard's text, calculated when copied
        model.setSelection(0, 3, 0, 3);
        model.editPaste((short) 2);
        assertEquals(8.0, model.getNumber(1, 3));
        assertEquals("", model.getFormula(1, 3));
        assertFalse(model.getCellFormat(1, 3, 1, 3).isFontBold());
    }

    @Test
    void undoAndRedoRestoreTheBook() throws Exception
    {
        model.setNumber(0, 0, 1);
        UndoableEdit entry = UndoableEdit.getRegionEdit(model.getSSView(), "Entry");
        model.setNumber(0, 0, 2);
        entry.undo();
        assertEquals(1.0, model.getNumber(0, 0));
        entry.redo();
        assertEquals(2.0, model.getNumber(0, 0));

        model.setNumber(1, 0, 3);
        model.setFormula(2, 0, "A2*2");
        model.setColWidth(2, 4000);
        UndoableEdit delete = UndoableEdit.getSheetEdit(model.getSSView(), "Delete");
        model.deleteRange(0, 0, 0, 16383, (short) 3);
        model.setColWidth(2, 1000);
        assertEquals("A1*2", model.getFormula(1, 0));
        delete.undo();
        assertEquals(4000, model.getColWidth(2));
        assertEquals(2.0, model.getNumber(0, 0));
        assertEquals("A2*2", model.getFormula(2, 0));
        assertEquals(6.0, model.getNumber(2, 0));
        delete.redo();
        assertEquals(3.0, model.getNumber(0, 0));
        assertEquals("A1*2", model.getFormula(1, 0));
    }

    @Test
    void undoOfARowInsertBringsBackTheFormulasThatFollowedIt() throws Exception
    {
        for (int row = 1; row <= 3; row++)
            model.setNumber(row, 1, 10 * row);
        model.setFormula(0, 5, "SUM(B2:B4)");
        model.setFormula(5, 2, "B4*2");
        UndoableEdit insert = UndoableEdit.getSheetEdit(model.getSSView(), "Insert");
        model.setSelection(2, 0, 2, 16383);
        model.editInsert((short) 3);
        insert.undo();
        model.setNumber(3, 1, 100);
        book.recalc();
        assertEquals("SUM(B2:B4)", model.getFormula(0, 5));
        assertEquals(130.0, model.getNumber(0, 5));
        assertEquals(200.0, model.getNumber(5, 2));
    }

    @Test
    void undoOfASheetDeletionBringsBackItsNamesAndReferences() throws Exception
    {
        model.insertSheets(1, 1);
        model.setSheet(1);
        model.setNumber(1, 1, 7);
        model.setSheet(0);
        model.setDefinedName("Two", "Sheet2!$B$2");
        model.setFormula(0, 0, "Two*3");
        UndoableEdit delete = UndoableEdit.getGlobalEdit(model.getSSView(), "Delete");
        model.deleteSheets(1, 1);
        assertEquals("#REF!$B$2", model.getDefinedName("Two"));
        delete.undo();
        assertEquals(2, model.getNumSheets());
        assertEquals("Sheet2!$B$2", model.getDefinedName("Two"));
        assertEquals(21.0, model.getNumber(0, 0));
    }

    @Test
    void namesRowsColumnsFreezeAndProtection() throws Exception
    {
        model.setNumber(0, 0, 1);
        model.setNumber(1, 0, 2);
        model.setDefinedName("Total", "Sheet1!$A$1:$A$2");
        assertEquals("Sheet1!$A$1:$A$2", model.getDefinedName("Total"));
        model.setFormula(3, 0, "SUM(Total)");
        assertEquals(3.0, model.getNumber(3, 0));

        model.setRowHeight(40, 600);
        model.setColWidth(4, 3000);
        model.setRowHidden(41, true);
        assertEquals(600, model.getRowHeight(40));
        assertEquals(3000, model.getColWidth(4));
        // a new default width leaves the width set before
        model.setDefaultColWidth(4000);
        assertEquals(3000, model.getColWidth(4));
        assertEquals(4000, model.getColWidth(5));
        assertTrue(model.isRowHidden(41));
        assertFalse(model.isRowHidden(40));
        // Making the default height automatic keeps the height, and hides no row.
        model.setDefaultRowHeight(400);
        model.setDefaultRowHeightAutomatic(true);
        assertEquals(400, model.getDefaultRowHeight());
        assertTrue(model.isDefaultRowHeightAutomatic());
        assertFalse(model.isRowHidden(50));

        // the heading sizes change the headings and leave the row and column of that index
        model.setRowHeight(600, 900);
        model.setColWidth(3000, 5000);
        model.setHeaderHeight(600);
        model.setHeaderWidth(3000);
        assertEquals(900, model.getRowHeight(600));
        assertEquals(5000, model.getColWidth(3000));
        assertEquals(600, model.getHeaderHeight());
        assertEquals(3000, model.getHeaderWidth());

        model.setFixedRows(0, 2);
        assertEquals(2, model.getFixedRows());

        sheet().setProtection(true, "secret", 0);
        assertTrue(model.isSheetProtected(0));
        assertThrows(RuntimeException.class, () -> sheet().setProtection(false, "wrong", 0));
        sheet().setProtection(false, "secret", 0);
        assertFalse(model.isSheetProtected(0));
    }

    @Test
    void aDefinedNameIsFoundInAnyCaseAndFollowsInsertedRows() throws Exception
    {
        model.setNumber(0, 0, 1);
        model.setNumber(1, 0, 2);
        model.setDefinedName("Total", "Sheet1!$A$1:$A$2");
        model.setFormula(0, 2, "SUM(total)");
        model.insertRange(0, 0, 0, 16383, (short) 3);
        book.recalc();
        assertEquals("Sheet1!$A$2:$A$3", model.getDefinedName("Total"));
        assertEquals("SUM(Total)", model.getFormula(1, 2).replaceFirst("^=", ""));
        assertEquals(3.0, model.getNumber(1, 2));
    }

    @Test
    void aSheetLevelNameIsShownWithItsSheet() throws Exception
    {
        model.setNumSheets(2);
        model.setSheet(1);
        model.setNumber(0, 0, 9);
        model.setSheet(0);
        model.setDefinedName("Sheet2!Rate", "Sheet2!$A$1");
        model.setFormula(0, 1, "Sheet2!Rate+1");
        book.recalc();
        assertEquals("Sheet2!Rate+1", model.getFormula(0, 1));
        assertEquals(10.0, model.getNumber(0, 1));
    }

    @Test
    void hyperlinksAreHeldByTheirCells() throws Exception
    {
        model.addHyperlink(0, 4, 1, 4, 1, "http://example.com/", 0, null);
        Hyperlink[] links = model.getHyperlinks(4, 1, 4, 1);
        assertNotNull(links);
        assertEquals("http://example.com/", links[0].getLinkString());
        assertNull(model.getHyperlinks(9, 9, 9, 9));
    }

    @Test
    void aRemovedHyperlinkLeavesItsCells() throws Exception
    {
        model.addHyperlink(0, 0, 0, 1, 1, "http://example.com/", 1, null);
        model.removeHyperlink(model.getHyperlinks(0, 0, 0, 0)[0]);
        assertNull(model.getHyperlinks(0, 0, 1, 1));
        assertFalse(sheet().isHyperlink(1, 1));
    }

    @Test
    void aCopiedRangeTakesItsHyperlinkAlong() throws Exception
    {
        model.setText(0, 0, "abc");
        model.addHyperlink(0, 0, 0, 0, 0, "http://example.com/", 1, null);
        // the target range comes first, then the model and the range copied from
        model.copyRange(4, 4, 4, 4, model, 0, 0, 0, 0, (short) 7);
        assertEquals("abc", model.getText(4, 4));
        assertEquals("http://example.com/", model.getHyperlinks(4, 4, 4, 4)[0].getLinkString());
        assertTrue(sheet().isHyperlink(0, 0));
    }

    @Test
    void aRelativeFileLinkResolvesAgainstTheBooksFolder() throws Exception
    {
        java.io.File folder = new java.io.File(System.getProperty("java.io.tmpdir"), "links");
        book.setName(new java.io.File(folder, "book.xls").getPath());
        sheet().addHyperlink(4, 4, 4, 4, "a.xls#Sheet1!A1", 4, null);
        assertEquals(new java.io.File(folder, "a.xls").getAbsolutePath() + "#Sheet1!A1", sheet().getHyperlinkText(4, 4));
    }

    @Test
    void aFormatAppliesToEachCellOfTheRangeByItsPlace() throws Exception
    {
        for (int row = 0; row < 3; row++)
            model.setNumber(row, 0, row);
        CellFormat format = new CellFormat(book);
        format.setTopBorder((short) 2);
        format.setHorizontalInsideBorder((short) 4);
        format.setBottomBorder((short) 1);
        format.setFontBold(true);
        model.setCellFormat(format, 0, 0, 2, 1);
        CellFormat read = model.getCellFormat(0, 0, 2, 0);
        assertEquals(2, read.getTopBorder());
        assertEquals(4, read.getHorizontalInsideBorder());
        assertEquals(1, read.getBottomBorder());
        assertTrue(read.isFontBold());
        // the empty cells of the range take the format too
        assertTrue(model.getCellFormat(1, 1, 1, 1).isFontBold());
    }

    @Test
    void findReplaceAndGoTo() throws Exception
    {
        model.setText(5, 2, "a needle b");
        model.setText(7, 3, "needle");
        FindReplaceInfo found = model.findFirst(0, 0, 20, 20, "needle", 0);
        assertEquals(5, found.getRow());
        assertTrue(model.replace("needle", "pin", 0, found));
        assertEquals("a pin b", model.getText(5, 2));
        FindReplaceInfo next = model.findNext("needle", 0, found);
        assertEquals(7, next.getRow());
        assertEquals(3, next.getCol());

        model.setSelection("D7");
        assertEquals(6, model.getRow());
        assertEquals(3, model.getCol());
        // a place that is no reference is refused, and the selection stays
        assertThrows(CellException.class, () -> model.setSelection("Nowhere"));
        assertEquals(6, model.getRow());
    }
}
