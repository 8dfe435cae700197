package pivot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirafen.ss.Book;
import com.mirafen.ss.CellPos;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.TArea;
import org.junit.jupiter.api.Test;

class NumberGroupingTest
{
    private static String name(CacheField field, CacheValue item)
    {
        return item.getValueAsCharBuffer(field.getOwner().getBookGroup()).toString();
    }

    /**
     * The default bounds are the smallest and largest value, also when every value is negative.
     */
    @Test
    void negativeNumbersGroupIntoRangesFromTheirSmallestToTheirLargestValue() throws Exception
    {
        Book book = new Book();
        book.initBook();
        Sheet sheet = book.getSheet(0);
        sheet.setText(0, 0, "Amount");
        double[] amounts = { -30, -12, -5 };
        for (int i = 0; i < amounts.length; i++)
            sheet.setNumber(i + 1, 0, amounts[i]);
        PivotRangeImpl pivot = new PivotDefinition(sheet, new CellPos(0, 4), sheet, new TArea(0, 0, 3, 0)).applyTo(null);
        pivot.getAPI().refresh();
        CacheField field = pivot.getCache().getField2(0);
        NumberGrouping grouping = new NumberGrouping(field, 0, field.getRecordCount());
        grouping.setIncrement(10);
        grouping.resetEntries2(true);
        grouping.finishRead();
        assertEquals(-5, grouping.getFinalValue());
        assertEquals("<-30", name(field, field.getItem(0)));
        assertEquals("-30--21", name(field, field.getValue(0)));
        assertEquals("-20--11", name(field, field.getValue(1)));
        assertEquals(">0", name(field, field.getItem(field.getItemCount() - 1)));
    }
}
