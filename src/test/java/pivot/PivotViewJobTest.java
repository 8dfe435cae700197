package pivot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.mirafen.View;
import com.mirafen.designer.OnScreen;
import com.mirafen.paint.IntRect;
import com.mirafen.ss.CellPos;
import com.mirafen.ss.CopyAction;
import com.mirafen.ss.SSView;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.TArea;

import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A pivot table in the shown view, worked with the mouse: Region on the rows, Item on the columns
 * and the sum of Amount as data, at F1 of the sheet that holds the source in A1:C6.
 */
class PivotViewJobTest
{
    private JFrame frame;

    @AfterEach
    void close() throws Exception
    {
        if (frame != null)
            SwingUtilities.invokeAndWait(frame::dispose);
    }

    private View showView() throws Exception
    {
        View view = new View((com.mirafen.ss.Book) null, null);
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame();
            frame.add(view);
            frame.setSize(800, 500);
            frame.setVisible(true);
        });
        return view;
    }

    /**
     * Calls the pivot with the book's lock held, as the view's own calls do: a pivot changed
     * without it is validated by whichever thread next gives the lock back, such as the adapter's
     * pooled layout task, while this thread still works on it.
     */
    private static void locked(View view, OnScreen.Body body) throws Exception
    {
        view.getLock();
        try
        {
            body.run();
        }
        finally
        {
            view.releaseLock();
        }
    }

    private static SSView ssView(View view)
    {
        return (SSView) view.getBookAdapter().getViewInfo();
    }

    private static PivotRangeImpl pivot(Sheet sheet) throws Exception
    {
        String[][] rows = { { "Region", "Item" }, { "East", "Pen" }, { "West", "Pen" }, { "East", "Ink" }, { "West", "Ink" }, { "East", "Pen" } };
        double[] amounts = { 10, 20, 5, 7, 3 };
        sheet.setText(0, 2, "Amount");
        for (int r = 0; r < rows.length; r++)
        {
            sheet.setText(r, 0, rows[r][0]);
            sheet.setText(r, 1, rows[r][1]);
            if (r > 0)
                sheet.setNumber(r, 2, amounts[r - 1]);
        }
        PivotRangeImpl pivot = new PivotDefinition(sheet, new CellPos(0, 5), sheet, new TArea(0, 0, 5, 2)).applyTo(null);
        pivot.getAPI().refresh();
        pivot.rowAreaGetter().addField(null, pivot.fieldAt(0), 0);
        pivot.columnAreaGetter().addField(null, pivot.fieldAt(1), 0);
        pivot.dataFieldAreaGetter().insertField(null, pivot.fieldAt(2), 0, true);
        pivot.validate();
        return pivot;
    }

    private static void click(View view, int x, int y, int clicks)
    {
        int[] ids = { MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED };
        for (int id : ids)
            view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_MOVED ? 0 : InputEvent.BUTTON1_DOWN_MASK,
                    x, y, id == MouseEvent.MOUSE_MOVED ? 0 : clicks, false, MouseEvent.BUTTON1));
    }

    /** Clicks near the top left corner of the cell. */
    private static void clickCell(View view, int row, int col, int clicks)
    {
        SSView ssView = ssView(view);
        IntRect cell = new IntRect();
        ssView.rangeToPixels(ssView.getActivePane(), row, col, row, col, cell);
        click(view, cell.left + 5, cell.top + 3, clicks);
    }

    @Test
    void aDoubleClickOnADataCellListsItsSourceRowsAndAClickOnATitlePicksItsField() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        View view = showView();
        PivotRangeImpl[] pivot = new PivotRangeImpl[1];
        OnScreen.run(() -> locked(view, () -> pivot[0] = pivot(ssView(view).getSheet())));
        OnScreen.run(() -> {
            Sheet sheet = pivot[0].getSheet();
            // East and Pen: the detail sheet comes before the pivot's and is shown
            clickCell(view, 2, 7, 1);
            clickCell(view, 2, 7, 2);
            assertEquals(2, sheet.getBook().getSheetCount());
            Sheet detail = ssView(view).getSheet();
            assertTrue(detail != sheet);
            assertEquals(10 + 3, detail.getNumber(1, 2) + detail.getNumber(2, 2));
            assertEquals("", detail.getText(3, 0));

            // with Item on the rows too, a click on its title picks it, not the first field
            view.setSheet(sheet.getSheetNumber());
            locked(view, () -> {
                pivot[0].columnAreaGetter().moveField(pivot[0].rowAreaGetter(), pivot[0].fieldAt(1), 1);
                pivot[0].validate();
            });
            assertEquals("Item", sheet.getText(1, 6));
        });
        OnScreen.run(() -> {
            clickCell(view, 1, 6, 1);
            assertTrue(ssView(view).getSelection().getPivotRangeSelection().isFieldSelectedOnly(pivot[0].fieldAt(1)));
        });
    }

    @Test
    void thePageFieldsDropDownHandsItsListToTheHost() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        View view = showView();
        PivotRangeImpl[] page = new PivotRangeImpl[1];
        OnScreen.run(() -> locked(view, () -> {
            page[0] = pivot(ssView(view).getSheet());
            page[0].columnAreaGetter().moveField(page[0].bodyAreaGetter(), page[0].fieldAt(1), 0);
            page[0].validate();
        }));
        OnScreen.run(() -> {
            PivotRangeImpl pivot = page[0];
            List<ui.UIEvent> events = new ArrayList<>();
            view.addUIListener(events::add);
            // the button stands on the page's item cell, right of the field's name
            IntRect button = new IntRect(ssView(view).getDrawingView().findShapeView(pivot.fieldAt(1).getDuplicateField()).getRC());
            click(view, button.right - 4, button.top + 4, 1);
            assertEquals(1, events.size());
            assertEquals(CopyAction.eContextPivotRangeFilter, events.get(0).getContext());

            // moved off the page area, the field takes its button away
            locked(view, () -> {
                pivot.bodyAreaGetter().moveField(pivot.rowAreaGetter(), pivot.fieldAt(1), 1);
                pivot.validate();
            });
            assertNull(pivot.fieldAt(1).getDuplicateField());
        });
    }
}
