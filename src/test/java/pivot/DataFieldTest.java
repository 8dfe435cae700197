package pivot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mirafen.ss.Book;
import com.mirafen.ss.CellPos;
import com.mirafen.ss.CopyInfo;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.TArea;
import org.junit.jupiter.api.Test;

/**
 * The settings of a data field read from its summary, and the field the data fields form on an
 * axis when the range is copied.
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
        // the same through the settings that the summary's API hands out
        CalculatedField shown = summary.getFieldAPI().getSummaryFieldSettings();
        shown.setCurrentBaseField("Region");
        assertNull(shown.getCurrentBaseItem());
        assertEquals("West", shown.getBaseItem(3));
        shown.setCurrentBaseItem("East");
        assertEquals("East", shown.getCurrentBaseItem());
    }

    @Test
    void theCopyOfTheDataFieldsOnAnAxisListsTheCopysDataFields() throws Exception
    {
        Book book = new Book();
        book.initBook();
        Sheet sheet = book.getSheet(0);
        PivotRangeImpl pivot = pivot(sheet);
        pivot.dataFieldAreaGetter().insertField(null, pivot.fieldAt(1), 0, true);
        pivot.dataFieldAreaGetter().insertField(null, pivot.fieldAt(2), 1, true);
        pivot.validate();
        CopyInfo info = new CopyInfo(sheet, sheet);
        PivotRangeImpl copy = (PivotRangeImpl) pivot.getDstCopy(info);
        DataFieldArea.DataField values = (DataFieldArea.DataField) pivot.dataField().sharedNewInstance(info);
        pivot.dataFieldAreaGetter().removeField(pivot.fieldAt(2), true);
        assertEquals(2, values.getItemCount());
        assertEquals(copy.dataFieldAreaGetter().getFieldCount(), values.getItemCount());
    }
}
