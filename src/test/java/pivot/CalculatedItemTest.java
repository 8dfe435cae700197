package pivot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirafen.ss.Book;
import com.mirafen.ss.CellPos;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.TArea;
import com.mirafen.util.CellValue;
import org.junit.jupiter.api.Test;

class CalculatedItemTest
{
    /**
     * A calculated item names the item West by its bare name; West's position among the items (1)
     * differs from the position of its first record (2): the formula takes West's sum.
     */
    @Test
    void anItemNamedByAFormulaIsThatItemAndNotTheRecordAtItsPosition() throws Exception
    {
        Book book = new Book();
        book.initBook();
        Sheet sheet = book.getSheet(0);
        sheet.setText(0, 0, "Region");
        sheet.setText(0, 1, "Amount");
        String[] regions = { "East", "East", "West", "East" };
        for (int r = 0; r < regions.length; r++)
        {
            sheet.setText(r + 1, 0, regions[r]);
            sheet.setNumber(r + 1, 1, (r + 1) * 10);
        }
        PivotRangeImpl pivot = new PivotDefinition(sheet, new CellPos(0, 5), sheet, new TArea(0, 0, 4, 1)).applyTo(null);
        pivot.getAPI().refresh();
        pivot.rowAreaGetter().addField(null, pivot.fieldAt(0), 0);
        pivot.dataFieldAreaGetter().insertField(null, pivot.fieldAt(1), 0, true);
        pivot.fieldAt(0).createCalculatedItem("Twice", "=West*2", null);
        pivot.validate();
        int row = 1;
        while (!"Twice".equals(sheet.getText(row, 5)))
            row++;
        CellValue value = new CellValue();
        sheet.getValue(row, 6, value);
        assertEquals(60, value.getNumber());
        // its formula is written back naming the item in full
        Formula.Item formula = (Formula.Item) pivot.getCache().getCalcName(0).getItemData();
        assertEquals("=Region[West]*2", formula.toText(new IndexTokenParser(pivot.getCache(), false)).toString());
        // the calculated item stays through a refresh after the source changed
        sheet.setNumber(3, 1, 35);
        pivot.getAPI().refresh();
        pivot.validate();
        row = 1;
        while (row < 10 && !"Twice".equals(sheet.getText(row, 5)))
            row++;
        sheet.getValue(row, 6, value);
        assertEquals(70, value.getNumber());
    }
}
