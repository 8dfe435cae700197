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
    @Test
    void formulaSumsATableColumnAndFollowsItsCells() throws Exception
    {
        Book book = new Book();
        book.initBook();
        Sheet sheet = book.getSheet(0);
        sheet.setEntry(0, 0, "Fruit");
        sheet.setEntry(0, 1, "Count");
        String[] fruit = { "apple", "pear", "plum" };
        for (int i = 0; i < fruit.length; i++) {
            sheet.setEntry(i + 1, 0, fruit[i]);
            sheet.setNumber(i + 1, 1, 10 * (i + 1));
        }
        Table stock = sheet.getListObjects().Create("Stock", new RangeRef(0, 0, 3, 1, sheet));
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
}
