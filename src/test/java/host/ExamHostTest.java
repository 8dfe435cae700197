package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.mirafen.Panel;
import com.mirafen.SpreadsheetAdapter;
import com.mirafen.View;
import com.mirafen.designer.CellMenuBar;
import com.mirafen.designer.OnScreen;
import com.mirafen.ss.Book;
import com.mirafen.ss.SpreadsheetModel;
import com.mirafen.util.CellGroup;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.swing.JFrame;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start: the host loads a workbook through the adapter, takes its state, and a later start
 * with that state shows the state rather than the workbook.
 */
class ExamHostTest
{
    private static SpreadsheetModel model(double a1) throws Exception
    {
        Book book = new Book(new CellGroup());
        book.init(true);
        SpreadsheetModel model = new SpreadsheetModel(book);
        model.setNumber(0, 0, a1);
        model.setFormula(1, 0, "A1*2");
        return model;
    }

    private static SpreadsheetModel read(byte[] state) throws Exception
    {
        SpreadsheetModel read = model(0);
        read.readFromBlob(state);
        read.getBook().recalc();
        return read;
    }

    @Test
    void hostLoadsWorkbookAndItsSavedState(@TempDir Path dir) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        model(1.5).write(out, (short) 15);
        Path workbook = dir.resolve("task.xlsx");
        Files.write(workbook, out.toByteArray());

        SpreadsheetAdapter first = ExamHost.load(workbook, dir.resolve("none.bin"));
        assertNotNull(first.getSpreadsheetComponent());
        SpreadsheetModel shown = read(first.getSpreadsheetData());
        assertEquals(1.5, shown.getNumber(0, 0));
        assertEquals(3, shown.getNumber(1, 0));
        first.release();

        Path state = dir.resolve("state.bin");
        Files.write(state, model(7).writeToBlob());
        SpreadsheetAdapter second = ExamHost.load(workbook, state);
        SpreadsheetModel restored = read(second.getSpreadsheetData());
        assertEquals(7, restored.getNumber(0, 0));
        assertEquals(14, restored.getNumber(1, 0));
        second.release();
    }

    @Test
    void windowOpensWithTheSheetAndTakesTypedValues(@TempDir Path dir) throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        SpreadsheetModel model = model(1.5);
        model.setNumber(59, 19, 9);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        model.write(out, (short) 15);
        Path workbook = dir.resolve("window.xlsx");
        Files.write(workbook, out.toByteArray());

        ExamHost.main(new String[] {workbook.toString()});
        // The window's first layout and paint run before the checks.
        OnScreen.run(() -> { });
        JFrame found = null;
        for (Frame f : Frame.getFrames())
            if (f.isShowing() && "window.xlsx".equals(f.getTitle())) found = (JFrame) f;
        JFrame frame = found;
        OnScreen.run(() -> {
            try
            {
                View view = OnScreen.find(frame.getContentPane(), View.class);
                assertTrue(view.isShowing());
                // Past the window's size, both scroll bars show; the adapter hides the sheet tabs.
                int bars = 0;
                for (Component child : view.getComponents())
                    if (child instanceof JScrollBar && child.isShowing()) bars++;
                assertEquals(2, bars);
                assertEquals(0, view.getShowTabs());
                Panel editBar = OnScreen.find(view, Panel.class);
                assertTrue(editBar.isShowing());
                assertEquals("1.5", OnScreen.find(editBar, JTextComponent.class).getText());

                // A key typed on the sheet opens the cell's editor; Enter enters the value.
                view.setActiveCell(2, 0);
                OnScreen.type(view, "7");
                OnScreen.enter(view);
                assertEquals(7, view.getNumber(2, 0));
                assertEquals(3, view.getNumber(1, 0));
                // An arrow key enters the typed value as well, and moves the cursor on.
                OnScreen.type(view, "8");
                OnScreen.press(view, KeyEvent.VK_DOWN, 0);
                assertEquals(8, view.getNumber(3, 0));
                assertEquals(4, view.getActiveRow());

                // Undo takes back one step at a time (a Delete, then the entry) and leaves the rest.
                view.setActiveCell(0, 0);
                OnScreen.press(view, KeyEvent.VK_DELETE, 0);
                OnScreen.press(view, KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
                assertEquals(1.5, view.getNumber(0, 0));
                assertEquals(8, view.getNumber(3, 0));
                OnScreen.press(view, KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
                assertEquals("", view.getText(3, 0));
                assertEquals(7, view.getNumber(2, 0));
            }
            finally
            {
                // Closing the window releases the adapter, as the host does.
                frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
            }
            assertTrue(!frame.isDisplayable());
        });
    }

    /** Shows a workbook with a default width of 10 characters and column B at 20, as the host does. */
    private static View showWidths(Path dir, Path state) throws Exception
    {
        SpreadsheetModel model = model(1.5);
        model.setDefaultFont("Serif", 220);
        model.setDefaultColWidth(2560);
        model.setColWidth(1, 1, 5120, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        model.write(out, (short) 15);
        Path workbook = dir.resolve("widths.xlsx");
        Files.write(workbook, out.toByteArray());
        ExamHost.main(new String[] {workbook.toString(), state.toString()});
        OnScreen.run(() -> { });
        for (Frame f : Frame.getFrames())
            if (f.isShowing() && "widths.xlsx".equals(f.getTitle()))
                return OnScreen.find(((JFrame) f).getContentPane(), View.class);
        return null;
    }

    private static void close(View view)
    {
        JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(view);
        frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
    }

    @Test
    void columnsAreDrawnAtTheirWidthSoAClickSelectsTheCellUnderIt(@TempDir Path dir) throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        View view = showWidths(dir, dir.resolve("click.bin"));
        OnScreen.run(() -> {
            try
            {
                // The middle of B1, from the widths in twips that the shown panel keeps.
                Rectangle a1 = new Rectangle();
                view.rangeToPixels(0, 0, 0, 0, a1);
                int dpi = Toolkit.getDefaultToolkit().getScreenResolution();
                int x = a1.x + (view.getColWidthTwips(0) + view.getColWidthTwips(1) / 2) * dpi / 1440;
                // A click again on the cell that is now active leaves the cursor on it.
                for (int click = 0; click < 2; click++)
                {
                    for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
                        view.dispatchEvent(new MouseEvent(view, id, 0, InputEvent.BUTTON1_DOWN_MASK, x, a1.y + a1.height / 2, 1, false, MouseEvent.BUTTON1));
                    assertEquals(0, view.getActiveRow());
                    assertEquals(1, view.getActiveCol());
                }
            }
            finally
            {
                close(view);
            }
        });
    }

    @Test
    void columnWidthsComeBackFromTheSavedStateAndASavedFile(@TempDir Path dir) throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        Path state = dir.resolve("widths.bin");
        Path file = dir.resolve("saved.xlsx");
        View view = showWidths(dir, state);
        // The shown panel counts widths in twips; the state and a file saved as .xlsx (as File >
        // Save writes it) keep them in characters all the same.
        OnScreen.run(() -> {
            assertEquals(1, view.getColWidthUnits());
            view.writeXLSX(file.toString());
            close(view);
        });
        SpreadsheetModel fromFile = model(0);
        fromFile.readXLSX(file.toString());
        for (SpreadsheetModel read : new SpreadsheetModel[] {read(Files.readAllBytes(state)), fromFile})
        {
            assertEquals(2560, read.getDefaultColWidth(), 2);
            assertEquals(5120, read.getColWidth(1), 2);
            assertEquals(2560, read.getColWidth(2), 2);
            // widths in characters are of the default font, which comes back with them
            assertEquals("Serif", read.getDefaultFontName());
            assertEquals(220, read.getDefaultFontSize());
        }
    }

    @Test
    void aSheetInsertedFromTheMenuIsDrawnAtItsWidth(@TempDir Path dir) throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        View view = showWidths(dir, dir.resolve("insert.bin"));
        // Insert > Worksheet adds a sheet of the default width 2342 (9.15 characters) to a panel that
        // keeps widths in twips: it is drawn at that size, as column C of 2560 is.
        OnScreen.run(() -> {
            Rectangle c1 = new Rectangle();
            view.rangeToPixels(0, 2, 0, 2, c1);
            OnScreen.find(SwingUtilities.getWindowAncestor(view), CellMenuBar.class).insertWorksheet.doClick(0);
            Rectangle a1 = new Rectangle();
            view.rangeToPixels(0, 0, 0, 0, a1);
            assertEquals(c1.width * 2342 / 2560, a1.width, 2);
            close(view);
        });
    }

    @Test
    void aSheetInsertedFromTheMenuComesBackFromTheSavedState(@TempDir Path dir) throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        Path state = dir.resolve("inserted.bin");
        View view = showWidths(dir, state);
        // The new sheet, Sheet2, stands before Sheet1: the state keeps that order, and the new
        // sheet's default width in characters.
        OnScreen.run(() -> {
            OnScreen.find(SwingUtilities.getWindowAncestor(view), CellMenuBar.class).insertWorksheet.doClick(0);
            close(view);
        });
        SpreadsheetModel saved = read(Files.readAllBytes(state));
        assertEquals("Sheet2", saved.getSheetName(0));
        assertEquals(1.5, saved.getBook().getSheet(1).getNumber(0, 0));
        saved.setSheet(0);
        assertEquals(2342, saved.getDefaultColWidth(), 2);
    }
}
