package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.mirafen.designer.CellMenuBar;
import com.mirafen.designer.OnScreen;
import com.mirafen.ss.ClientAnchorImpl;
import com.mirafen.ss.ComboCell;
import com.mirafen.ss.ListSelectionAdjuster;
import com.mirafen.ss.Sheet;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Through the shown view: an autofilter button's list offers the show-all item first and the
 * blanks item last, around the column's values; a picked number or date keeps the rows that hold
 * it; a column deleted inside the filter takes its button with it; after an Undo the lists still
 * pick.
 */
class AutoFilterListViewTest
{
    /** Opens the column's list, of count items, and clicks an item (counted from 1); the rows then shown. */
    private static List<Integer> pick(JFrame frame, View view, int column, int count, int item) throws Exception
    {
        OnScreen.run(() -> {
            Rectangle header = new Rectangle();
            view.rangeToPixels(0, column, 0, column, header);
            click(view, header.x + header.width - 4, header.y + header.height / 2);
        });
        OnScreen.run(() -> {
            PopupListPanel list = OnScreen.find(frame.getLayeredPane(), PopupListPanel.class);
            ListSelectionAdjuster.View items = (ListSelectionAdjuster.View) list.getAdapter().getView();
            assertEquals(count, ((ComboCell.Model) items.getModel()).getNumItems());
            click(list, 10, (item - 1) * items.getItemHeight() + 3);
        });
        List<Integer> shown = new ArrayList<Integer>();
        OnScreen.run(() -> {
            Sheet sheet = view.getBookModel().getBook().getSheet(0);
            for (int row = 1; row <= 5; row++)
                if (!sheet.isRowHidden(row))
                    shown.add(row);
        });
        return shown;
    }

    private static void click(java.awt.Component component, int x, int y)
    {
        component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
        component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
    }

    /** Writes a filter on A1:C6 (fruit, count, total) to the book and opens it in the host's window. */
    private static JFrame openInHost(Path book) throws Exception
    {
        String name = book.getFileName().toString();
        OnScreen.run(() -> {
            View maker = new View();
            Sheet sheet = maker.getBookModel().getBook().getSheet(0);
            String[][] rows = { { "Fruit", "Count", "Total" }, { "apple", "5", "10" }, { "pear", "12", "24" },
                    { "plum", "3", "6" }, { "apple", "8", "16" }, { "fig", "20", "40" } };
            for (int i = 0; i < rows.length; i++)
                for (int j = 0; j < 3; j++)
                    sheet.setEntry(i, j, rows[i][j]);
            sheet.getRange(0, 0, 5, 2).autoFilter();
            try (OutputStream out = Files.newOutputStream(book)) {
                if (name.endsWith(".xlsx"))
                    maker.writeXLSX(out);
                else
                    maker.write(out);
            }
        });
        host.ExamHost.main(new String[] {book.toString()});
        OnScreen.run(() -> { });
        JFrame frame = null;
        for (java.awt.Frame f : java.awt.Frame.getFrames())
            if (f.isShowing() && name.equals(f.getTitle()))
                frame = (JFrame) f;
        return frame;
    }

    @Test
    void theFirstItemShowsAllRowsAgainAndTheLastKeepsTheBlankCells() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        JFrame frame = new JFrame();
        View view = new View();
        frame.add(view);
        frame.setSize(600, 400);
        OnScreen.run(() -> frame.setVisible(true));
        try {
            OnScreen.run(() -> {
                String[] fruit = { "Fruit", "apple", "pear", "", "apple", "fig" };
                for (int i = 0; i < fruit.length; i++)
                    if (!fruit[i].isEmpty())
                        view.setText(i, 0, fruit[i]);
                view.getBookModel().getBook().getSheet(0).getRange(0, 0, 5, 0).autoFilter();
            });
            // show all, apple, fig, pear, (the blank cells' value), the blanks item
            assertEquals(List.of(1, 4), pick(frame, view, 0, 6, 2));
            assertEquals(List.of(1, 2, 3, 4, 5), pick(frame, view, 0, 6, 1));
            assertEquals(List.of(3), pick(frame, view, 0, 6, 6));
            assertEquals(List.of(3), pick(frame, view, 0, 6, 5));
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    @Test
    void aPickedNumberOrDateKeepsTheRowsThatHoldIt() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        JFrame frame = new JFrame();
        View view = new View();
        frame.add(view);
        frame.setSize(600, 400);
        OnScreen.run(() -> frame.setVisible(true));
        try {
            OnScreen.run(() -> {
                Sheet sheet = view.getBookModel().getBook().getSheet(0);
                String[][] rows = { { "Qty", "Date" }, { "10", "2026-01-15" }, { "4", "2026-02-03" },
                        { "7", "2026-02-20" }, { "12", "2026-03-09" }, { "3", "2026-03-30" } };
                for (int i = 0; i < rows.length; i++)
                    for (int j = 0; j < 2; j++)
                        sheet.setEntry(i, j, rows[i][j]);
                sheet.getRange(0, 0, 5, 1).autoFilter();
            });
            // show all, 3, 4, 7, 10, 12
            assertEquals(List.of(1), pick(frame, view, 0, 7, 5));
            assertEquals(List.of(1, 2, 3, 4, 5), pick(frame, view, 0, 7, 1));
            // show all, then the dates in their order
            assertEquals(List.of(2), pick(frame, view, 1, 7, 3));
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    /**
     * In the host's window: after Edit / Undo of an entry in the filter, and after its
     * Redo, each button's list holds its column's values and a pick keeps the rows that hold it.
     */
    @Test
    void theListsPickAfterAnUndoAndARedo(@TempDir Path dir) throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        for (String name : List.of("filter.xls", "filter.xlsx")) {
            JFrame frame = openInHost(dir.resolve(name));
            View view = OnScreen.find(frame.getContentPane(), View.class);
            CellMenuBar menus = OnScreen.find(frame.getContentPane(), CellMenuBar.class);
            try {
                OnScreen.run(() -> {
                    view.setSelection(1, 1, 1, 1);
                    OnScreen.type(view, "3");
                    OnScreen.enter(view);
                    menus.editUndo.doClick(0);
                });
                // show all, apple, fig, pear, plum, the blanks item
                assertEquals(List.of(1, 4), pick(frame, view, 0, 6, 2), name);
                assertEquals(List.of(1, 2, 3, 4, 5), pick(frame, view, 0, 6, 1), name);
                OnScreen.run(() -> menus.editRedo.doClick(0));
                // show all, 3, 8, 12, 20, the blanks item
                assertEquals(List.of(1, 3), pick(frame, view, 1, 6, 2), name);
            } finally {
                OnScreen.run(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
            }
        }
    }

    /**
     * In the host's window, after a pick in A1's list, Delete of the whole column B of a filter on
     * A1:C6: the buttons stand on A1:B1 alone, and a pick in B1's list (the Total column now)
     * keeps the rows that hold it. Edit / Undo of that delete gives the filter back its
     * three columns, C1's list picks again, and a Delete of a row then prints nothing.
     */
    @Test
    void aDeletedColumnLeavesTheFilterWithItsButton(@TempDir Path dir) throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        for (String name : List.of("filter.xls", "filter.xlsx")) {
            JFrame frame = openInHost(dir.resolve(name));
            View view = OnScreen.find(frame.getContentPane(), View.class);
            try {
                // show all, apple, fig, pear, plum, the blanks item
                assertEquals(List.of(1, 2, 3, 4, 5), pick(frame, view, 0, 6, 1), name);
                OnScreen.run(() -> {
                    view.setSelection(2, 1, 2, 1);
                    view.editDelete((short) 4);
                });
                // the filter's buttons are laid out again in the book's thread pool
                Sheet sheet = view.getBookModel().getBook().getSheet(0);
                List<Integer> buttons = new ArrayList<Integer>();
                for (int i = 0; i < 30 && !buttons.equals(List.of(0, 1)); i++) {
                    Thread.sleep(100);
                    buttons.clear();
                    OnScreen.run(() -> {
                        sheet.getLock();
                        for (int j = 0; j < sheet.getDrawingImpl().getShapeCount(); j++)
                            if (sheet.getDrawingImpl().getShapeImpl(j) instanceof ComboCell box && box.isUsedByFilter())
                                buttons.add(((ClientAnchorImpl) box.getClientAnchorReadOnly()).getCol1());
                        sheet.releaseLock();
                        buttons.sort(null);
                    });
                }
                assertEquals(List.of(0, 1), buttons, name);
                // show all, 6, 10, 16, 24, 40
                assertEquals(List.of(2), pick(frame, view, 1, 7, 5), name);
                assertEquals(List.of(1, 2, 3, 4, 5), pick(frame, view, 1, 7, 1), name);

                // a click on a cell after the delete, then Edit / Undo: the filter has its three columns again
                OnScreen.run(() -> {
                    Rectangle cell = new Rectangle();
                    view.rangeToPixels(3, 3, 3, 3, cell);
                    click(view, cell.x + 5, cell.y + 5);
                    OnScreen.find(frame.getContentPane(), CellMenuBar.class).editUndo.doClick(0);
                    assertEquals(3, sheet.getAutoFilter().getNumFilters(), name);
                });
                // show all, 6, 10, 16, 24, 40
                assertEquals(List.of(1), pick(frame, view, 2, 7, 3), name);
                PrintStream err = System.err;
                ByteArrayOutputStream printed = new ByteArrayOutputStream();
                System.setErr(new PrintStream(printed, true));
                try {
                    OnScreen.run(() -> {
                        view.setSelection(2, 0, 2, 0);
                        view.editDelete((short) 3);
                    });
                } finally {
                    System.setErr(err);
                }
                assertEquals("", printed.toString(), name);
            } finally {
                JFrame window = frame;
                OnScreen.run(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
            }
        }
    }
}
