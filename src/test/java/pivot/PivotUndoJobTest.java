package pivot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirafen.ss.Book;
import com.mirafen.ss.CellPos;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.SpreadsheetModel;
import com.mirafen.ss.TArea;
import com.mirafen.ss.UndoableEdit;
import org.junit.jupiter.api.Test;

/**
 * An entry on a sheet that holds a pivot: the undo snapshot copies the pivot with its cache, and
 * Undo and Redo bring back the old and the new value with the pivot in place.
 */
class PivotUndoJobTest
{
    @Test
    void entryBesideAPivotIsUndoneAndRedone() throws Exception
    {
        Book book = new Book();
        book.initBook();
        Sheet sheet = book.getSheet(0);
        sheet.setText(0, 0, "Region");
        sheet.setText(0, 1, "Amount");
        sheet.setText(1, 0, "East");
        sheet.setNumber(1, 1, 10);
        sheet.setText(2, 0, "West");
        sheet.setNumber(2, 1, 20);
        PivotRangeImpl pivot = new PivotDefinition(sheet, new CellPos(0, 5), sheet, new TArea(0, 0, 2, 1)).applyTo(null);
        pivot.getAPI().refresh();
        pivot.rowAreaGetter().addField(null, pivot.fieldAt(0), 0);
        pivot.dataFieldAreaGetter().insertField(null, pivot.fieldAt(1), 0, true);
        pivot.validate();
        SpreadsheetModel model = new SpreadsheetModel(book);

        model.setSelection(9, 0, 9, 0);
        UndoableEdit entry = UndoableEdit.getRegionEdit(model.getSSView(), "Entry");
        model.setNumber(9, 0, 77);
        entry.undo();
        assertEquals("", sheet.getText(9, 0));
        entry.redo();
        assertEquals(77, model.getNumber(9, 0));
        assertEquals(1, sheet.getPivotRangeCount());
        assertEquals("East", sheet.getText(2, 5));
    }
}
