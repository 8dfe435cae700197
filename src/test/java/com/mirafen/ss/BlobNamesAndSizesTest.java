/*
 * Writes a workbook to a blob and reads it into a fresh one, checking that defined names,
 * formulas, column widths, row heights and cell formats come back. The first test works through a
 * SpreadsheetModel, where setSheet picks the sheet that later calls act on, so each setSheet must
 * come before the cells it edits. The second test goes through a View, where getCellFormat and
 * setCellFormat act on the current selection.
 */
package com.mirafen.ss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirafen.util.CellGroup;
import org.junit.jupiter.api.Test;

/**
 * A workbook written as the host's blob (.xls) keeps its defined names, the formulas that use
 * them or other sheets, set column widths and row heights, also past the last cell, and the
 * cells' fonts and number formats.
 */
class BlobNamesAndSizesTest
{
    /**
     * Wraps a new book, set up with init(true), in a model; the writer and the reader each get
     * their own.
     */
    private static SpreadsheetModel newModel()
    {
        Book book = new Book(new CellGroup());
        book.init(true);
        return new SpreadsheetModel(book);
    }

    @Test
    void namesAndSizesLoadBack() throws Exception
    {
        SpreadsheetModel model = newModel();
        model.setNumSheets(2);
        model.setSheetName(1, "My Data");
        model.setSheet(1);
        // Sheet 2 gets 7 at A1 and 3 at A2, the two cells that Pair names.
        model.setNumber(0, 0, 7);
        model.setNumber(1, 0, 3);
        model.setSheet(0);
        model.setNumber(0, 0, 5);
        model.setColWidth(1, 5000);
        model.setRowHeight(2, 600);
        // a default row height set by hand
        model.setDefaultRowHeight(400);
        // Five names Sheet1's A1, which holds 5; B1 becomes Five*2 and B2 sums Pair and adds the
        // other sheet's A1.
        model.setDefinedName("Five", "Sheet1!$A$1");
        model.setDefinedName("Pair", "'My Data'!$A$1:$A$2");
        model.setFormula(0, 1, "Five*2");
        model.setFormula(1, 1, "SUM(Pair)+'My Data'!A1");

        SpreadsheetModel read = newModel();
        read.readFromBlob(model.writeToBlob());
        read.setSheet(0);
        assertEquals(5000, read.getColWidth(1));
        assertEquals(600, read.getRowHeight(2));
        // Row 5 was never set, so its height of 400 comes from the default set by hand.
        assertEquals(400, read.getRowHeight(5));
        // Names and formulas may come back with a leading =, which is stripped before comparing.
        assertEquals("Sheet1!$A$1", read.getDefinedName("Five").replaceFirst("^=", ""));
        assertEquals("'My Data'!$A$1:$A$2", read.getDefinedName("Pair").replaceFirst("^=", ""));
        assertEquals("Five*2", read.getFormula(0, 1).replaceFirst("^=", ""));
        assertEquals(10, read.getNumber(0, 1));
        // the formulas still work after the load
        read.setSheet(1);
        read.setNumber(0, 0, 100);
        read.getBook().recalc();
        read.setSheet(0);
        // With My Data's A1 at 100, B2 is SUM(100, 3) + 100 = 203, so after the load the formulas
        // still follow their names and sheet.
        assertEquals(203, read.getNumber(1, 1));
    }

    @Test
    void fontsAndNumberFormatsLoadBack() throws Exception
    {
        com.mirafen.View view = new com.mirafen.View();
        view.initWorkbook();
        view.setNumber(0, 0, 5);
        view.setText(0, 1, "plain");
        view.setSelection(0, 0, 0, 0);
        com.mirafen.CellFormat format = view.getCellFormat();
        format.setFontBold(true);
        format.setFontName("Courier New");
        format.setFontSizeInPoints(14);
        // 0.00 makes 5 read back as 5.00 after the load.
        format.setValueFormat("0.00");
        view.setCellFormat(format);
        // an empty cell with a format of its own
        view.setSelection(2, 2, 2, 2);
        // C3 has no value, so its italic can come back only if the blob keeps formatted empty
        // cells.
        format = view.getCellFormat();
        format.setFontItalic(true);
        view.setCellFormat(format);

        com.mirafen.View read = new com.mirafen.View();
        read.initWorkbook();
        read.readFromBlob(view.writeToBlob());
        assertEquals("5.00", read.getFormattedText(0, 0));
        read.setSelection(0, 0, 0, 0);
        format = read.getCellFormat();
        assertEquals(true, format.isFontBold());
        assertEquals("Courier New", format.getFontName());
        assertEquals(14.0, format.getFontSizeInPoints());
        read.setSelection(0, 1, 0, 1);
        // B1 lay outside the selection when bold was set, so it stays plain.
        assertEquals(false, read.getCellFormat().isFontBold());
        read.setSelection(2, 2, 2, 2);
        assertEquals(true, read.getCellFormat().isFontItalic());
    }
}
