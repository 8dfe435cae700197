/*
 * Drives the designer's menu dialogs end to end in a visible frame. Each test selects cells or
 * objects on the shared View, clicks a CellMenuBar item, and lets choose() fill in and confirm the
 * dialog that opens. It then reads the result back from the View or from written files. Setup
 * loads the same test workbook for every test, and teardown releases the adapter and disposes the
 * frame. A1 holds 2 and B1 holds the formula A1*10, which several checks rely on.
 */
package com.mirafen.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.mirafen.Dialog;
import com.mirafen.GRChart;
import com.mirafen.GRObject;
import com.mirafen.SpreadsheetResourceType;
import com.mirafen.View;
import com.mirafen.ss.SSView;
import com.mirafen.ss.Book;
import com.mirafen.ss.SpreadsheetModel;
import com.mirafen.util.CellGroup;
import com.mirafen.util.SpreadsheetType;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.Timer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The dialogs that the designer's menu items open, in the shown panel: each opens with the view's
 * values and applies what is chosen in it when OK is clicked.
 */
class SpreadsheetDialogsTest
{
    /**
     * One adapter per test instance; JUnit creates a new instance for each test, so no sheet state
     * leaks between tests.
     */
    private final SpreadsheetAdapterMirafen adapter = new SpreadsheetAdapterMirafen();
    private JFrame frame;
    private View view;
    private CellMenuBar menus;

    @BeforeEach
    void showPanel() throws Exception
    {
        // Swing windows cannot be shown headless, so each test is skipped there rather than
        // failed; frame then stays null, which closePanel checks.
        assumeFalse(GraphicsEnvironment.isHeadless());
        adapter.init();
        adapter.setSpreadsheetResourceType(SpreadsheetResourceType.XLSX);
        // The nanoTime suffix gives each load a distinct name, so repeated loads within one JVM do
        // not collide.
        adapter.loadSpreadsheet("dialogs-" + System.nanoTime(),
                new ByteArrayInputStream(SpreadsheetAdapterMirafenTest.workbook()), 20, 10, SpreadsheetType.CELL_VALUES);
        view = adapter.getView();
        // The menu bar is taken as the panel's first child; every menus.* item clicked below comes
        // from it.
        menus = (CellMenuBar) adapter.getPanelWithMenu().getComponent(0);
        frame = new JFrame();
        frame.add(adapter.getSpreadsheetComponent());
        frame.setSize(700, 500);
        // Showing the frame through OnScreen.run puts it on screen before any menu item is
        // clicked, so dialogs have a visible owner.
        OnScreen.run(() -> frame.setVisible(true));
    }

    @AfterEach
    void closePanel() throws Exception
    {
        // The null check covers a setup that stopped at the headless assumption or failed before
        // the frame was created.
        if (frame != null) OnScreen.run(() -> {
            adapter.release();
            frame.dispose();
        });
    }

    /**
     * Clicks the item; the dialog that it opens goes to the chooser, then OK is clicked, which
     * must close it with no message.
     */
    private static void choose(JMenuItem item, Consumer<Dialog> chooser)
    {
        // Windows seen by the callback are recorded so the test can assert that exactly one
        // designer Dialog opened per click.
        List<Window> opened = new ArrayList<>();
        List<String> messages = new ArrayList<>();
        Timer dialogs = OnScreen.onDialogs(dialog -> {
            // Any window that is not a designer Dialog, such as a message box, is closed and its
            // returned text kept; a non-empty list fails the test with the item's label.
            if (!(dialog instanceof Dialog))
            {
                messages.add(OnScreen.close(dialog));
                return;
            }
            opened.add(dialog);
            chooser.accept((Dialog) dialog);
            ((Dialog) dialog).btOK.doClick(0);
            dialog.dispose();
        });
        try
        {
            // The click is where the dialog opens; the callback does the choosing and confirming
            // while this call is in progress.
            item.doClick(0);
        }
        finally
        {
            // Stopping the timer in finally keeps it from acting on windows of later steps or
            // tests, even if the click throws.
            dialogs.stop();
        }
        // Assertions run after the click returns, so they see what the callback recorded.
        assertEquals(List.of(), messages, item.getText());
        assertEquals(1, opened.size(), item.getText());
    }

    /** The dialog's text fields, in order. */
    private static List<JTextField> fields(Container container)
    {
        // Collects depth first in component order, so get(0) is the first field as laid out in the
        // dialog.
        List<JTextField> found = new ArrayList<>();
        for (Component child : container.getComponents())
        {
            // JTextField is itself a Container; checking it first stops the search from descending
            // into the field's own children.
            if (child instanceof JTextField) found.add((JTextField) child);
            else if (child instanceof Container) found.addAll(fields((Container) child));
        }
        return found;
    }

    /** The dialog's button or check box of that text. */
    private static AbstractButton button(Container container, String text)
    {
        // Returns the first button in depth-first order whose text matches exactly; with no match
        // it returns null and the caller's next call fails.
        for (Component child : container.getComponents())
        {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
                return (AbstractButton) child;
            if (child instanceof Container)
            {
                AbstractButton found = button((Container) child, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    void sizeDialogsShowAndSetWidthsAndHeights() throws Exception
    {
        OnScreen.run(() -> {
            // Selects rows 0 to 3 of column B (row, column, row, column), so width applies to
            // column 1 and height to every selected row.
            view.setSelection(0, 1, 3, 1);
            int width = view.getColWidth(1);
            // OK with the width shown keeps it.
            choose(menus.formatColumnWidth, dialog -> { });
            // A tolerance of 1 allows rounding when the width passes through the dialog's text.
            assertEquals(width, view.getColWidth(1), 1);
            choose(menus.formatColumnWidth, dialog -> fields(dialog).get(0).setText(String.valueOf(width * 2)));
            assertEquals(width * 2, view.getColWidth(1), 1);

            // Row heights are in twips; dividing by 20 gives points, the unit the dialog shows,
            // e.g. 300 twips shows as 15.
            double height = view.getRowHeight(0) / 20.0;
            choose(menus.formatRowHeight, dialog -> {
                JTextField field = fields(dialog).get(0);
                assertEquals(height, Double.parseDouble(field.getText()), 0.01);
                field.setText("30");
            });
            // 30 points times 20 is 600 twips; checking row 3, the last selected row, shows the
            // height reached the whole selection.
            assertEquals(600, view.getRowHeight(3));

            // The shown panel keeps widths in twips; the standard width is shown and taken in characters.
            choose(menus.formatColumnDefaultWidth, dialog -> fields(dialog).get(0).setText("12"));
            // 12 characters at 256 units each is 3072; converting the twip default back allows 2
            // units of rounding.
            assertEquals(12 * 256, view.twipsToCharWidth(view.getDefaultColWidth()), 2);
            choose(menus.formatRowDefaultHeight, dialog -> {
                fields(dialog).get(0).setText("20");
                // Automatic is cleared so the typed height is kept instead of one derived from the
                // font; 20 points is 400 twips.
                button(dialog, "Automatic").setSelected(false);
            });
            assertEquals(400, view.getDefaultRowHeight());
        });
    }

    /**
     * The columns without a width of their own take the file's default width (an .xls's
     * DEFCOLWIDTH, an .xlsx's baseColWidth), also after the saved state; a standard width set in
     * characters then draws them as wide as a column of as many characters.
     */
    @Test
    void defaultColumnsTakeTheFilesWidthAndStandardWidthCountsAsAColumnDoes() throws Exception
    {
        // The same steps run once for an .xls and once for an .xlsx file.
        for (boolean xls : new boolean[] {true, false})
        {
            Book book = new Book(new CellGroup());
            book.init(true);
            SpreadsheetModel model = new SpreadsheetModel(book);
            // Column A gets an explicit width of 12 characters (12 × 256), so after the standard
            // width is set to 12 it can be compared with the default columns.
            model.setColWidth(0, 0, 12 * 256, false);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The short code selects which of the two formats is written.
            model.write(out, (short) (xls ? 11 : 15));
            // The .xls output has the first run of the given bytes replaced in place; the .xlsx
            // has sheet1.xml's defaultColWidth attribute swapped for baseColWidth="10".
            byte[] file = xls ? replace(out.toByteArray(), new byte[] {(byte) 0x99, 0, 2, 0, 0x26, 9}, new byte[] {0x55, 0, 2, 0, 10, 0})
                    : SpreadsheetAdapterMirafenTest.rewrite(out.toByteArray(), "sheet1.xml", text -> text.replaceAll("defaultColWidth=\"[^\"]*\"", "baseColWidth=\"10\""));
            SpreadsheetAdapterMirafen loaded = new SpreadsheetAdapterMirafen();
            loaded.init();
            loaded.setSpreadsheetResourceType(xls ? SpreadsheetResourceType.XLS : SpreadsheetResourceType.XLSX);
            loaded.loadSpreadsheet("widths-" + System.nanoTime(), new ByteArrayInputStream(file), 20, 10, SpreadsheetType.CELL_VALUES);
            // 10 characters and their margins are 80 pixels, where the built-in 2342 is 64
            assertEquals(2342 * 10 / 8, loaded.getView().getDefaultColWidth());
            // The saved state taken here is loaded again below, checking that the default width
            // survives getSpreadsheetData.
            byte[] state = loaded.getSpreadsheetData();
            loaded.release();
            SpreadsheetAdapterMirafen shown = new SpreadsheetAdapterMirafen();
            shown.init();
            shown.loadSpreadsheet("widths-" + System.nanoTime(), state, null, 20, 10, SpreadsheetType.CELL_VALUES);
            // Integer division gives 23420 / 8 = 2927 twips both here and after the reload.
            assertEquals(2342 * 10 / 8, shown.getView().getDefaultColWidth());
            JFrame window = new JFrame();
            window.add(shown.getSpreadsheetComponent());
            window.setSize(700, 500);
            OnScreen.run(() -> window.setVisible(true));
            OnScreen.run(() -> {
                choose(((CellMenuBar) shown.getPanelWithMenu().getComponent(0)).formatColumnDefaultWidth, dialog -> fields(dialog).get(0).setText("12"));
                // After the standard width is set to 12 characters, default columns must be drawn
                // as wide as column A's explicit 12-character width, within 1 twip.
                assertEquals(shown.getView().getColWidth(0), shown.getView().getDefaultColWidth(), 1, xls ? ".xls" : ".xlsx");
                shown.release();
                window.dispose();
            });
        }
    }

    /** The bytes with the first run of these bytes replaced. */
    private static byte[] replace(byte[] data, byte[] from, byte[] to)
    {
        // Scans every start position where the pattern still fits; Arrays.equals compares the
        // range of data against the whole pattern.
        for (int i = 0; i + from.length <= data.length; i++)
        {
            if (java.util.Arrays.equals(data, i, i + from.length, from, 0, from.length))
            {
                // The array is changed in place and returned; to is expected to be no longer than
                // the matched run.
                System.arraycopy(to, 0, data, i, to.length);
                return data;
            }
        }
        // A missing pattern means the written file changed layout, so the test fails here instead
        // of loading an unaltered file.
        throw new AssertionError("not found");
    }

    @Test
    void insertDeleteGoToSortAndFindDialogsActOnTheSelection() throws Exception
    {
        OnScreen.run(() -> {
            // C1:C3 become 1, 2, 3, which the insert, delete and sort checks below track.
            for (int row = 0; row < 3; row++)
                view.setNumber(row, 2, row + 1);
            view.setSelection(0, 2, 0, 2);
            // Inserting an entire row above C1 pushes the 1 down to C2.
            choose(menus.insertCells, dialog -> button(dialog, "Entire row").setSelected(true));
            assertEquals(1, view.getNumber(1, 2));
            // Deleting with the selection still at row 0 and shifting up brings the 1 back to C1.
            choose(menus.editDelete, dialog -> button(dialog, "Shift cells up").setSelected(true));
            assertEquals(1, view.getNumber(0, 2));

            // The range typed is in A1 notation, so C2:C3 becomes rows 1 to 2, column 2 in
            // zero-based terms.
            choose(menus.editGoto, dialog -> fields(dialog).get(0).setText("C2:C3"));
            assertEquals(List.of(1, 2, 2, 2), List.of(view.getSelStartRow(), view.getSelEndRow(),
                    view.getSelStartCol(), view.getSelEndCol()));

            view.setSelection(0, 2, 2, 2);
            // Sorting C1:C3 descending turns 1, 2, 3 into 3, 2, 1.
            choose(menus.editSort, dialog -> button(dialog, "Descending").setSelected(true));
            assertEquals(3, view.getNumber(0, 2));
            assertEquals(1, view.getNumber(2, 2));

            // Find and Replace stays open beside the sheet: Replace All, then Close.
            menus.editReplace.doClick(0);
            Dialog find = null;
            for (Window window : Window.getWindows())
                if (window instanceof Dialog && window.isShowing()) find = (Dialog) window;
            fields(find).get(0).setText("2");
            fields(find).get(1).setText("7");
            button(find, "Replace All").doClick(0);
            find.btCancel.doClick(0);
            // After the sort C2 holds 2, and Replace All with 7 makes it 7.
            assertEquals(7, view.getNumber(1, 2));
            assertTrue(!find.isShowing());
        });
    }

    @Test
    void nameFormatPasteSpecialAndPageSetupDialogs() throws Exception
    {
        OnScreen.run(() -> {
            view.setSelection(0, 0, 2, 0);
            choose(menus.insertName, dialog -> {
                // The dialog shows the selection as an absolute reference with a leading "="; the
                // stored name has no "=".
                assertEquals("=Sheet1!$A$1:$A$3", fields(dialog).get(1).getText());
                fields(dialog).get(0).setText("Total");
            });
            assertEquals("Sheet1!$A$1:$A$3", view.getDefinedName("Total"));

            view.setSelection(0, 1, 0, 1);
            choose(menus.formatCells, dialog -> {
                assertTrue(!button(dialog, "Bold").isSelected());
                button(dialog, "Bold").setSelected(true);
            });
            // getCellFormat reads the selected cell, here B1.
            assertTrue(view.getCellFormat().isFontBold());

            // B1 (A1*10, bold) pasted as its value alone.
            view.editCopy();
            view.setSelection(4, 1, 4, 1);
            choose(menus.editPasteSpecial, dialog -> {
                button(dialog, "Formulas").setSelected(false);
                button(dialog, "Formats").setSelected(false);
            });
            // B1's value is 2 × 10 = 20; with Formulas and Formats unchecked, B5 gets only that
            // value, no formula and no bold.
            assertEquals(20, view.getNumber(4, 1));
            assertEquals("", view.getFormula(4, 1));
            assertTrue(!view.getCellFormat().isFontBold());

            choose(menus.filePageSetup, dialog -> {
                assertTrue(button(dialog, "Portrait").isSelected());
                button(dialog, "Landscape").setSelected(true);
            });
            assertTrue(view.isPrintLandscape());
        });
    }

    /**
     * A page setup chosen in the dialog comes back from an .xls, an .xlsx and the saved state, and
     * fit to pages from both files; the .xls opens in another program's reader with its cells.
     */
    @Test
    void aPageSetupChosenInTheDialogComesBackFromTheFiles() throws Exception
    {
        OnScreen.run(() -> choose(menus.filePageSetup, dialog -> {
            button(dialog, "Landscape").setSelected(true);
            // By position, the first text field holds the scale and the tenth the header text.
            fields(dialog).get(0).setText("80");
            fields(dialog).get(9).setText("Quarterly sales");
        }));
        java.io.ByteArrayOutputStream xls = new java.io.ByteArrayOutputStream(), xlsx = new java.io.ByteArrayOutputStream();
        view.write(xls);
        view.writeXLSX(xlsx);
        // Index 0 is the .xls, 1 the .xlsx and 2 the adapter's saved state, matching the branches
        // below.
        byte[][] files = {xls.toByteArray(), xlsx.toByteArray(), adapter.getSpreadsheetData()};
        for (int i = 0; i < files.length; i++)
        {
            // Each file is read into a fresh View built without a Book, so nothing carries over
            // from the shown sheet.
            View read = new View((com.mirafen.ss.Book) null, null);
            if (i == 1) read.readXLSX(new ByteArrayInputStream(files[i]));
            else if (i == 0) read.read(new ByteArrayInputStream(files[i]));
            else read.readFromBlob(files[i]);
            assertEquals(List.of(true, 80, "Quarterly sales"), List.of(read.isPrintLandscape(), read.getPrintScale(), read.getPrintHeader()), "file " + i);
        }
        // Apache POI's HSSFWorkbook reads the same .xls, checking that another reader sees A1's
        // value and B1's formula.
        try (org.apache.poi.hssf.usermodel.HSSFWorkbook other = new org.apache.poi.hssf.usermodel.HSSFWorkbook(new ByteArrayInputStream(files[0])))
        {
            assertEquals(2, other.getSheetAt(0).getRow(0).getCell(0).getNumericCellValue());
            assertEquals("A1*10", other.getSheetAt(0).getRow(0).getCell(1).getCellFormula());
        }

        // Fit-to-page is switched on with the page counts that the .xls must read back as 1
        // horizontal and 2 vertical.
        view.setPrintScale(100, true, 2, 1);
        xls.reset();
        xlsx.reset();
        view.write(xls);
        view.writeXLSX(xlsx);
        View read = new View((com.mirafen.ss.Book) null, null);
        read.read(new ByteArrayInputStream(xls.toByteArray()));
        assertEquals(List.of(true, 1, 2), List.of(read.isPrintScaleFitToPage(), read.getPrintScaleFitHPages(), read.getPrintScaleFitVPages()));
        // Only the fit flag is checked for the .xlsx.
        read.readXLSX(new ByteArrayInputStream(xlsx.toByteArray()));
        assertTrue(read.isPrintScaleFitToPage());
    }

    @Test
    void nameAndGoToDialogsListTheNamesAndANameStaysOnItsRange() throws Exception
    {
        OnScreen.run(() -> {
            // A2 becomes 3, so with A1 at 2 the named range A1:A2 sums to 5.
            view.setNumber(1, 0, 3);
            view.setSelection(0, 0, 1, 0);
            choose(menus.insertName, dialog -> fields(dialog).get(0).setText("Prices"));
            // Reopening the dialog and picking the listed name before OK must leave Prices on
            // A1:A2, which the SUM then confirms.
            choose(menus.insertName, dialog -> OnScreen.find(dialog, JList.class).setSelectedIndex(0));
            view.setFormula(5, 3, "SUM(Prices)");
            assertEquals(5, view.getNumber(5, 3));

            view.setSelection(5, 3, 5, 3);
            // Picking the name in Go To selects its range, rows 0 to 1 of column 0, although D6
            // was selected.
            choose(menus.editGoto, dialog -> OnScreen.find(dialog, JList.class).setSelectedIndex(0));
            assertEquals(List.of(0, 1, 0, 0), List.of(view.getSelStartRow(), view.getSelEndRow(),
                    view.getSelStartCol(), view.getSelEndCol()));
        });
    }

    /** The names that the dialog lists. */
    private static List<String> names(Dialog dialog)
    {
        JList<?> list = OnScreen.find(dialog, JList.class);
        List<String> names = new ArrayList<>();
        // Each entry is turned into text with String.valueOf, so the lists can be compared as
        // strings.
        for (int i = 0; i < list.getModel().getSize(); i++) names.add(String.valueOf(list.getModel().getElementAt(i)));
        return names;
    }

    /**
     * Neither dialog lists a deleted name, nor the autofilter's own range, whether the filter was
     * started here or read back from an .xls file.
     */
    @Test
    void deletedNamesAndTheAutofiltersRangeAreNotListed() throws Exception
    {
        File file = File.createTempFile("names", ".xls");
        List<List<String>> lists = new ArrayList<>();
        OnScreen.run(() -> {
            // Prices covers A1:B1, the same cells the autofilter is then placed on.
            view.setDefinedName("Prices", "Sheet1!$A$1:$B$1");
            ((SSView) view.getController().getView()).getBook().getSheet(0).getRange(0, 0, 1, 1).autoFilter();
            choose(menus.insertName, dialog -> {
                lists.add(names(dialog));
                OnScreen.find(dialog, JList.class).setSelectedIndex(0);
            });
            view.write(file.getPath());
            // Writing and reading the temporary .xls checks that a filter read back from a file
            // does not add a listed name either.
            view.read(file.getPath());
            choose(menus.insertName, dialog -> {
                lists.add(names(dialog));
                OnScreen.find(dialog, JList.class).setSelectedIndex(0);
                // After Delete the list must be empty; typing Kept and confirming then defines a
                // new name on the current selection.
                button(dialog, "Delete").doClick(0);
                lists.add(names(dialog));
                fields(dialog).get(0).setText("Kept");
            });
            choose(menus.editGoto, dialog -> {
                lists.add(names(dialog));
                OnScreen.find(dialog, JList.class).setSelectedIndex(0);
            });
        });
        file.delete();
        // The four snapshots are: before saving, after reading back, after Delete, and in Go To.
        assertEquals(List.of(List.of("Prices"), List.of("Prices"), List.of(), List.of("Kept")), lists);
    }

    @Test
    void nameDialogRefusesAnEmptyNameAsAnInvalidOne() throws Exception
    {
        List<String> messages = new ArrayList<>();
        OnScreen.run(() -> {
            // This test drives the dialog itself instead of using choose(), since OK is expected
            // to be refused and the dialog to stay open.
            Timer dialogs = OnScreen.onDialogs(dialog -> {
                if (!(dialog instanceof Dialog))
                {
                    messages.add(OnScreen.close(dialog));
                    return;
                }
                // Each refused name makes the dialog show a message, which the callback's branch
                // above closes and records.
                for (String name : new String[] {"1 bad", ""})
                {
                    fields(dialog).get(0).setText(name);
                    ((Dialog) dialog).btOK.doClick(0);
                }
                assertTrue(dialog.isShowing());
                dialog.dispose();
            });
            try
            {
                menus.insertName.doClick(0);
            }
            finally
            {
                dialogs.stop();
            }
            // Neither attempt may define a name.
            assertEquals(0, view.getDefinedNameCount());
        });
        assertEquals(2, messages.size());
        // Two equal messages show that the empty name is refused with the same text as the invalid
        // one.
        assertEquals(messages.get(0), messages.get(1));
    }

    @Test
    void sheetOptionsFontAndAboutDialogs() throws Exception
    {
        OnScreen.run(() -> {
            choose(menus.formatSheetProperties, dialog -> {
                List<JTextField> fields = fields(dialog);
                assertEquals("Sheet1", fields.get(0).getText());
                fields.get(0).setText("Data");
                // The second field holds the view scale as a percentage.
                fields.get(1).setText("150");
            });
            assertEquals("Data", view.getSheetName(0));
            assertEquals(150, view.getViewScale());

            assertTrue(view.isShowGridLines());
            choose(menus.toolsOptions, dialog -> button(dialog, "Gridlines").setSelected(false));
            assertTrue(!view.isShowGridLines());

            int size = view.getDefaultFontSize();
            choose(menus.formatDefaultFont, dialog -> {
                // The size is the dialog's last text field; it must show the current default size
                // before being raised by 4.
                assertEquals(String.valueOf(size), fields(dialog).get(fields(dialog).size() - 1).getText());
                fields(dialog).get(fields(dialog).size() - 1).setText(String.valueOf(size + 4));
            });
            assertEquals(size + 4, view.getDefaultFontSize());

            // Clicking OK on About must close it with no message.
            choose(menus.helpAbout, dialog -> { });
        });
    }

    @Test
    void formatObjectSetsAChartsDataRange() throws Exception
    {
        OnScreen.run(() -> {
            view.setNumber(1, 0, 3);
            view.setNumber(2, 0, 5);
            // A chart is added over the given cell range, and the object first in the view's list
            // is taken as that chart.
            view.addChart(2, 2, 6, 8);
            GRChart chart = (GRChart) view.getFirstObject();
            view.addSelection(chart);
            choose(menus.formatObject, dialog -> {
                // The dialog's first field starts with the chart's current link range.
                assertEquals(chart.getLinkRange(), fields(dialog).get(0).getText());
                fields(dialog).get(0).setText("Sheet1!$A$2:$A$3");
            });
            assertEquals("Sheet1!$A$2:$A$3", chart.getLinkRange());
        });
    }

    @Test
    void formatObjectNamesAShapeThatHasNoText() throws Exception
    {
        OnScreen.run(() -> {
            // The rectangle has no text, so the dialog's first field shows and sets its name.
            GRObject box = view.addObject(GRObject.eRectangle, 1, 1, 3, 4);
            view.addSelection(box);
            choose(menus.formatObject, dialog -> {
                assertEquals(box.getName(), fields(dialog).get(0).getText());
                fields(dialog).get(0).setText("Box");
            });
            assertEquals("Box", box.getName());
        });
    }
}
