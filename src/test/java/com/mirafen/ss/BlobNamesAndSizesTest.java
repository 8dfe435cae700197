package com.mirafen.ss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirafen.util.CellGroup;
import org.junit.jupiter.api.Test;

/**
 * A workbook written as the host's blob (.xls) keeps its defined names, the formulas that use
 * them or other sheets, and set column widths and row heights, also past the last cell.
 */
class BlobNamesAndSizesTest
{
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
        model.setNumber(0, 0, 7);
        model.setNumber(1, 0, 3);
        model.setSheet(0);
        model.setNumber(0, 0, 5);
        model.setColWidth(1, 5000);
        model.setRowHeight(2, 600);
        model.setDefinedName("Five", "Sheet1!$A$1");
        model.setDefinedName("Pair", "'My Data'!$A$1:$A$2");
        model.setFormula(0, 1, "Five*2");
        model.setFormula(1, 1, "SUM(Pair)+'My Data'!A1");

        SpreadsheetModel read = newModel();
        read.readFromBlob(model.writeToBlob());
        read.setSheet(0);
        assertEquals(5000, read.getColWidth(1));
        assertEquals(600, read.getRowHeight(2));
        assertEquals("Sheet1!$A$1", read.getDefinedName("Five").replaceFirst("^=", ""));
        assertEquals("'My Data'!$A$1:$A$2", read.getDefinedName("Pair").replaceFirst("^=", ""));
        assertEquals("Five*2", read.getFormula(0, 1).replaceFirst("^=", ""));
        assertEquals(10, read.getNumber(0, 1));
        // the formulas still work after the load
        read.setSheet(1);
        read.setNumber(0, 0, 100);
        read.getBook().recalc();
        read.setSheet(0);
        assertEquals(203, read.getNumber(1, 1));
    }
}
