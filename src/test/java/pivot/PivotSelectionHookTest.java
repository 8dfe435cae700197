/*
 * Builds a small pivot on a fresh book and checks what the control handed out by a selection
 * inside its output does: hiding items, hiding and showing detail, and grouping and ungrouping. It
 * also checks that a refused hide gives the book's lock back. Each test builds its own pivot, then
 * control wraps an area in a RangeSelection and asks it for the pivot's control. Results are read
 * back from sheet cells, with the pivot's top left corner at row 0, column 5.
 */
package pivot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirafen.spreadsheet.RangeSelection;
import com.mirafen.ss.Book;
import com.mirafen.ss.CellPos;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.TArea;
import org.junit.jupiter.api.Test;

/**
 * A range of cells in a pivot table hands out the pivot's control (its pivot selection hook): the
 * pivot of Region (rows), Item (columns) and the sum of Amount at F1, as in PivotJobsTest.
 */
class PivotSelectionHookTest
{
    private static PivotRangeImpl pivot() throws Exception
    {
        return pivot(false);
    }

    /** With itemsOnRows, Item stands inside Region on the rows rather than on the columns. */
    private static PivotRangeImpl pivot(boolean itemsOnRows) throws Exception
    {
        Book book = new Book();
        book.initBook();
        Sheet sheet = book.getSheet(0);
        // Row 0 holds the titles, so the data rows are rows 1 to 5 and Amount fills column 2 of
        // the same rows.
        String[][] rows = { { "Region", "Item" }, { "East", "Pen" }, { "West", "Pen" }, { "East", "Ink" }, { "West", "Ink" }, { "North", "Pen" } };
        sheet.setText(0, 2, "Amount");
        for (int r = 0; r < rows.length; r++)
        {
            sheet.setText(r, 0, rows[r][0]);
            sheet.setText(r, 1, rows[r][1]);
            // Each amount equals its row index: East Pen 1, West Pen 2, East Ink 3, West Ink 4,
            // North Pen 5, so East sums to 1 + 3 = 4.
            if (r > 0)
                sheet.setNumber(r, 2, r);
        }
        // The source is A1:C6 (rows 0 to 5, columns 0 to 2) and the output starts at F1.
        PivotRangeImpl pivot = new PivotDefinition(sheet, new CellPos(0, 5), sheet, new TArea(0, 0, 5, 2)).applyTo(null);
        pivot.getAPI().refresh();
        pivot.rowAreaGetter().addField(null, pivot.fieldAt(0), 0);
        if (itemsOnRows)
            pivot.rowAreaGetter().addField(null, pivot.fieldAt(1), 1);
        else
            pivot.columnAreaGetter().addField(null, pivot.fieldAt(1), 0);
        pivot.dataFieldAreaGetter().insertField(null, pivot.fieldAt(2), 0, true);
        // Lays the pivot out after the field changes, so the cells the tests read hold the new
        // layout.
        pivot.validate();
        return pivot;
    }

    private static PivotControl control(Sheet sheet, int row1, int col1, int row2, int col2)
    {
        return new RangeSelection(sheet, new TArea(row1, col1, row2, col2)).getPivotRangeRange().getAPI();
    }

    @Test
    void hidingTheSelectedItemTakesItsLineOut() throws Exception
    {
        Sheet sheet = pivot().getSheet();
        // Row 2 is the first item line, below the title rows, and the items stand in the order
        // East, North, West.
        assertEquals("East", sheet.getText(2, 5));
        // every item of the field may not be hidden
        PivotControl all = control(sheet, 2, 5, 4, 5);
        assertThrows(PivotException.class, all::hide);
        PivotControl control = control(sheet, 2, 5, 2, 5);
        assertTrue(control.containsDataLine());
        assertFalse(control.containsFieldTitle());
        control.hide();
        assertEquals("North", sheet.getText(2, 5));
        assertEquals("West", sheet.getText(3, 5));
    }

    @Test
    void aRefusedHideLeavesTheBookFreeForAnotherThread() throws Exception
    {
        Sheet sheet = pivot().getSheet();
        assertThrows(PivotException.class, control(sheet, 2, 5, 4, 5)::hide);
        // The other thread can only finish if it gets the lock, so a hide that throws must give
        // the lock back; join waits at most five seconds.
        Thread other = new Thread(() -> { sheet.getGroup().getLock(); sheet.getGroup().releaseLock(); });
        other.setDaemon(true);
        other.start();
        other.join(5000);
        assertFalse(other.isAlive());
    }

    @Test
    void aSelectionMovedOffThePivotAndBackControlsItAgain() throws Exception
    {
        Sheet sheet = pivot().getSheet();
        RangeSelection selection = new RangeSelection(sheet, new TArea(2, 5, 2, 5));
        assertTrue(selection.getPivotRangeRange().getAPI().containsDataLine());
        // A1 lies outside the pivot, so the selection no longer reports a data line there.
        selection.getRangeAPI().setArea(0, 0, 0, 0);
        assertFalse(selection.getPivotRangeRange().getAPI().containsDataLine());
        selection.getRangeAPI().setArea(2, 5, 2, 5);
        selection.getPivotRangeRange().getAPI().hide();
        assertEquals("North", sheet.getText(2, 5));
    }

    @Test
    void hidingTheDetailOfAnItemMakesOneLineOfItsInnerItems() throws Exception
    {
        PivotRangeImpl pivot = pivot(true);
        Sheet sheet = pivot.getSheet();
        assertEquals("Ink", sheet.getText(2, 6));
        assertEquals("Pen", sheet.getText(3, 6));
        // Collapses East: its Ink and Pen lines become one line with an empty Item cell and the
        // sum 4.
        control(sheet, 2, 5, 2, 5).hideDetail(pivot.fieldAt(0).getFieldAPI());
        assertEquals("East", sheet.getText(2, 5));
        assertEquals("", sheet.getText(2, 6));
        assertEquals(4, sheet.getNumber(2, 7));
        // North moves up to row 3 because East now takes one line instead of two.
        assertEquals("North", sheet.getText(3, 5));
        control(sheet, 2, 5, 2, 5).showDetail(pivot.fieldAt(0).getFieldAPI());
        assertEquals("Pen", sheet.getText(3, 6));
    }

    @Test
    void groupingTheSelectedItemsMakesAFieldOfGroupsBesideTheirsAndUngroupingTakesItOff() throws Exception
    {
        PivotRangeImpl pivot = pivot();
        Sheet sheet = pivot.getSheet();
        PivotControl control = control(sheet, 2, 5, 3, 5);
        PivotFieldApi region = pivot.fieldAt(0).getFieldAPI();
        // Rows 2 and 3 select East and North, which are grouped.
        control.group(region);
        // Region2 stands outside Region: East and North in Group1, West in a group of its own
        assertEquals("Region2", sheet.getText(1, 5));
        assertEquals("Group1", sheet.getText(2, 5));
        assertEquals("East", sheet.getText(2, 6));
        assertEquals("North", sheet.getText(3, 6));
        assertEquals("West", sheet.getText(5, 5));
        assertEquals("West", sheet.getText(5, 6));
        // ungrouping the field of groups takes it off again
        control(sheet, 2, 5, 2, 5).ungroup(pivot.findFieldByName("Region2").getFieldAPI());
        // With the field of groups gone, Region returns to the title cell and West moves up to row
        // 4.
        assertEquals("Region", sheet.getText(1, 5));
        assertEquals("East", sheet.getText(2, 5));
        assertEquals("West", sheet.getText(4, 5));
    }
}
