package pivot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mirafen.ss.Book;
import com.mirafen.ss.CellPos;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.TArea;
import org.junit.jupiter.api.Test;

/**
 * The settings of a data field read from its summary.
 */
class DataFieldTest
{
    private static PivotRangeImpl pivot(Sheet sheet) throws Exception
    {
        sheet.setText(0, 0, "Region");
        sheet.setText(0, 1, "Amount");
        sheet.setText(0, 2, "Qty");
        sheet.setText(1, 0, "East");
        sheet.setNumber(1, 1, 10);
        sheet.setNumber(1, 2, 1);
        sheet.setText(2, 0, "West");
        sheet.setNumber(2, 1, 20);
        sheet.setNumber(2, 2, 2);
        PivotRangeImpl pivot = new PivotDefinition(sheet, new CellPos(0, 5), sheet, new TArea(0, 0, 2, 2)).applyTo(null);
        pivot.getAPI().refresh();
        pivot.rowAreaGetter().addField(null, pivot.fieldAt(0), 0);
        return pivot;
    }

    @Test
    void theBaseItemsListTheVisibleItemsAfterPreviousAndNextAndTheChosenOneIsReadBack() throws Exception
    {
        Book book = new Book();
        book.initBook();
        PivotRangeImpl pivot = pivot(book.getSheet(0));
        PivotSummary summary = pivot.dataFieldAreaGetter().insertField(null, pivot.fieldAt(1), 0, true);
        pivot.validate();
        DataField settings = new DataField(pivot.getCellGroup());
        settings.readEntry(summary);
        settings.setCurrentBaseField("Region");
        assertNull(settings.getCurrentBaseItem());
        assertEquals("East", settings.getBaseItem(2));
        assertEquals("West", settings.getBaseItem(3));
        settings.setCurrentBaseItem("West");
        assertEquals("West", settings.getCurrentBaseItem());
    }
}
