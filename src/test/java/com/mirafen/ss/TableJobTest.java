package com.mirafen.ss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirafen.RangeRef;
import com.mirafen.util.CellValue;

import org.junit.jupiter.api.Test;

/**
 * The table job: a table over a range, with its columns, and formulas that refer to a column by
 * the table's name.
 */
class TableJobTest
{
    /** A table 'Stock' over A1:B4: a Fruit column and a Count column of 10, 20, 30. */
    private static Table stock(Sheet sheet) throws Exception
    {
        sheet.setEntry(0, 0, "Fruit");
        sheet.setEntry(0, 1, "Count");
        String[] fruit = { "apple", "pear", "plum" };
        for (int i = 0; i < fruit.length; i++) {
            sheet.setEntry(i + 1, 0, fruit[i]);
            sheet.setNumber(i + 1, 1, 10 * (i + 1));
        }
        return sheet.getListObjects().Create("Stock", new RangeRef(0, 0, 3, 1, sheet));
    }

    @Test
    void formulaSumsATableColumnAndFollowsItsCells() throws Exception
    {
        Book book = new Book();
        book.initBook();
        Sheet sheet = book.getSheet(0);
        Table stock = stock(sheet);
        stock.setRowStripes(true);

        sheet.setEntry(5, 1, "=SUM(Stock[Count])");
        book.recalc();
        CellValue sum = new CellValue();
        sheet.getValue(5, 1, sum);
        assertEquals(60, sum.getNumber());

        sheet.setNumber(2, 1, 5);
        book.recalc();
        sheet.getValue(5, 1, sum);
        assertEquals(45, sum.getNumber());
    }

    /** A column named by the table takes its data rows alone, not its header. */
    @Test
    void aTableColumnLeavesOutItsHeader() throws Exception
    {
        Book book = new Book();
        book.initBook();
        Sheet sheet = book.getSheet(0);
        stock(sheet);

        sheet.setEntry(5, 0, "=COUNTIF(Stock[Fruit],\"*\")");
        book.recalc();
        CellValue count = new CellValue();
        sheet.getValue(5, 0, count);
        assertEquals(3, count.getNumber());
    }

    @Test
    void calculatedColumnTakesEachRowsValueOfTheColumnItNames() throws Exception
    {
        Book book = new Book();
        book.initBook();
        Sheet sheet = book.getSheet(0);
        Table stock = stock(sheet);
        assertEquals("Count", ((TableColumn) stock.getColumns().get(1)).getName());

        stock.addCalculatedColumn("Double", "[[#This Row],[Count]]*2");
        book.recalc();
        assertEquals(3, stock.getColumns().size());
        assertEquals(2, stock.getLocation().getCol2());
        assertEquals("Double", sheet.getText(0, 2));
        CellValue value = new CellValue();
        for (int row = 1; row <= 3; row++) {
            sheet.getValue(row, 2, value);
            assertEquals(20 * row, value.getNumber());
        }
    }

    @Test
    void formulaTakesTheTableByItsNameAlone() throws Exception
    {
        Book book = new Book();
        book.initBook();
        Sheet sheet = book.getSheet(0);
        stock(sheet);

        sheet.setEntry(5, 1, "=SUM(Stock)*2");
        book.recalc();
        CellValue sum = new CellValue();
        sheet.getValue(5, 1, sum);
        assertEquals(120, sum.getNumber());
    }

    /** A total row added to a table at column C takes its label in the table's first column. */
    @Test
    void totalRowTakesItsLabelAndColumnTotalInTheTable() throws Exception
    {
        Book book = new Book();
        book.initBook();
        Sheet sheet = book.getSheet(0);
        sheet.setEntry(0, 2, "Fruit");
        sheet.setEntry(0, 3, "Count");
        for (int row = 1; row <= 3; row++) {
            sheet.setEntry(row, 2, "item" + row);
            sheet.setNumber(row, 3, 10 * row);
        }
        Table table = sheet.getListObjects().Create("Stock", new RangeRef(0, 2, 3, 3, sheet));
        table.setTotalRow(true, "Sum");
        table.setColumnTotalsFunc("Count", 6);
        book.recalc();

        assertEquals(4, table.getLocation().getRow2());
        assertEquals("Sum", sheet.getText(4, 2));
        assertEquals("", sheet.getText(4, 0));
        assertEquals("60", sheet.getText(4, 3));
    }
}
