/*
 * Drives SpreadsheetAdapterMirafen the way its host does: init, setSpreadsheetResourceType and
 * loadSpreadsheet of a workbook that workbook() builds in memory, then response, reset, zoom and
 * input calls, and release at the end of each test. Saved-state tests take getSpreadsheetData from
 * one adapter, release it, and load those bytes into a new adapter through the loadSpreadsheet
 * form with a null third argument, then compare panes, drawings, hyperlinks, conditional formats,
 * comments or column widths. Tests that need a display are skipped when headless, show the
 * adapter's component in a JFrame and run their steps through OnScreen.run, closing message boxes
 * through OnScreen.onDialogs. rewrite edits the parts of a saved .xlsx to mimic files that other
 * programs write.
 */
package com.mirafen.designer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.mirafen.SpreadsheetAdapterListener;
import com.mirafen.Panel;
import com.mirafen.SpreadsheetResourceType;
import com.mirafen.View;
import com.mirafen.beans.ResponseCellBean;
import com.mirafen.paint.ColorRef;
import com.mirafen.paint.Font;
import com.mirafen.drawing.AutoShapeImpl;
import com.mirafen.drawing.PictureShape;
import com.mirafen.ss.Book;
import com.mirafen.ss.ClientAnchorImpl;
import com.mirafen.ss.ConditionalFormat;
import com.mirafen.ss.SpreadsheetModel;
import com.mirafen.ss.TArea;
import com.mirafen.util.CellGroup;
import com.mirafen.util.SpreadsheetType;
import com.vue.exam.core.util.CellIdent;
import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;
import org.junit.jupiter.api.Test;

/** The adapter's calls that the host makes on a loaded workbook. */
class SpreadsheetAdapterMirafenTest
{
    /**
     * The default test workbook, as .xlsx.
     */
    static byte[] workbook() throws Exception
    {
        return workbook((short) 15);
    }

    /** A workbook of the given file type: 15 .xlsx, 11 .xls. */
    static byte[] workbook(short type) throws Exception
    {
        // Builds the book in memory: A1 holds 2 and B1 the formula A1*10, so B1 is 20 until A1
        // changes.
        Book book = new Book(new CellGroup());
        book.init(true);
        SpreadsheetModel model = new SpreadsheetModel(book);
        model.setNumber(0, 0, 2);
        model.setFormula(0, 1, "A1*10");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Written in the file type asked for, so the same cells can be loaded as either kind.
        model.write(out, type);
        return out.toByteArray();
    }

    @Test
    void responseCellsAreFilledAndReported() throws Exception
    {
        SpreadsheetAdapterMirafen adapter = new SpreadsheetAdapterMirafen();
        adapter.init();
        adapter.setSpreadsheetResourceType(SpreadsheetResourceType.XLSX);
        // The nanoTime suffix gives each load its own name, so loads in one run do not share one.
        adapter.loadSpreadsheet("adapter-test-" + System.nanoTime(), new ByteArrayInputStream(workbook()),
                10, 5, SpreadsheetType.CELL_VALUES);
        // Only A1 and B1 are response cells, so the reports below carry those two.
        adapter.initResponseIdents(Set.of("A1", "B1"));
        List<Map<CellIdent, ResponseCellBean>> heard = new ArrayList<>();
        List<Boolean> saves = new ArrayList<>();
        adapter.addSpreadsheetAdapterChangeListener(new SpreadsheetAdapterListener()
        {
            @Override
            public void notifyResponseUpdate(Map<CellIdent, ResponseCellBean> beans, boolean save)
            {
                heard.add(beans);
                saves.add(save);
            }

            @Override
            public void notifyResetSpreadsheet(Map<CellIdent, ResponseCellBean> beans)
            {
            }
        });

        ResponseCellBean answer = new ResponseCellBean();
        answer.setFormattedText("7");
        // A1 is set to 7 through the adapter; modified then reports the change to the listener.
        adapter.updateResponses(Map.of("A1", answer));
        adapter.modified();

        // Exactly one report, marked for saving: A1 reads 7 and B1, recomputed as 7 × 10, reads
        // 70.
        assertEquals(1, heard.size());
        assertTrue(saves.get(0));
        assertEquals("7", heard.get(0).get(new CellIdent("A1")).getFormattedText());
        assertEquals("70", heard.get(0).get(new CellIdent("B1")).getFormattedText());
        // A leading = is dropped first, so the formula matches whether or not it is stored with
        // one.
        assertEquals("A1*10", heard.get(0).get(new CellIdent("B1")).getFormula().replaceFirst("^=", ""));

        // No change since: the listeners hear of it, with nothing to save.
        adapter.modified();
        assertFalse(saves.get(1));
        assertFalse(adapter.isEditInProgress());
        adapter.release();
    }

    /** A tracker asked for more than 500 rows keeps them all when the book's data reaches past them. */
    @Test
    void theTrackerKeepsTheRowsAskedForPastFiveHundred() throws Exception
    {
        Book book = new Book(new CellGroup());
        book.init(true);
        SpreadsheetModel model = new SpreadsheetModel(book);
        // Row index 699, row 700, holds a value, so the book's data reaches past the 600 passed to
        // loadSpreadsheet below.
        model.setNumber(699, 0, 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        model.write(out, (short) 15);
        SpreadsheetAdapterMirafen adapter = new SpreadsheetAdapterMirafen();
        adapter.init();
        adapter.setSpreadsheetResourceType(SpreadsheetResourceType.XLSX);
        adapter.loadSpreadsheet("adapter-rows-" + System.nanoTime(), new ByteArrayInputStream(out.toByteArray()),
                600, 5, SpreadsheetType.CELL_VALUES);
        // Row index 549 lies past 500 but inside 600; the tracker sees this change only if it kept
        // that row.
        adapter.getView().setNumber(549, 0, 7);
        adapter.getSpreadsheetResponseTracker().updateResponses(adapter.getView().getSelSheet());
        assertTrue(adapter.getSpreadsheetResponseTracker().userChangedSpreadsheet());
        adapter.release();
    }

    /** Panes frozen in the view, as the Freeze Panes menu item does, stay in the saved state. */
    @Test
    void frozenPanesSurviveTheSavedState() throws Exception
    {
        SpreadsheetAdapterMirafen adapter = new SpreadsheetAdapterMirafen();
        adapter.init();
        adapter.setSpreadsheetResourceType(SpreadsheetResourceType.XLSX);
        adapter.loadSpreadsheet("adapter-panes-" + System.nanoTime(), new ByteArrayInputStream(workbook()),
                10, 5, SpreadsheetType.CELL_VALUES);
        // Two fixed rows and one fixed column, as freezing panes sets them.
        adapter.getView().setFixedRows(0, 2);
        adapter.getView().setFixedCols(0, 1);
        byte[] state = adapter.getSpreadsheetData();
        adapter.release();

        SpreadsheetAdapterMirafen restored = new SpreadsheetAdapterMirafen();
        restored.init();
        // No resource type is set before this load; the saved state is loaded as it is.
        restored.loadSpreadsheet("adapter-panes-" + System.nanoTime(), state, null, 10, 5, SpreadsheetType.CELL_VALUES);
        assertEquals(2, restored.getView().getFixedRows());
        assertEquals(1, restored.getView().getFixedCols());
        restored.release();
    }

    /**
     * A shape, a picture, a comment, a hyperlink and a conditional format on the sheet of an .xls
     * or .xlsx workbook come back with the saved state.
     */
    @Test
    void drawingsHyperlinksAndConditionalFormatsSurviveTheSavedState() throws Exception
    {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 by 4 PNG made in memory gives the picture real image bytes.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        // The same steps run for an .xls and an .xlsx workbook, each loaded from a file of its own
        // type.
        for (SpreadsheetResourceType kind : new SpreadsheetResourceType[] {SpreadsheetResourceType.XLS, SpreadsheetResourceType.XLSX})
        {
            SpreadsheetAdapterMirafen adapter = new SpreadsheetAdapterMirafen();
            adapter.init();
            adapter.setSpreadsheetResourceType(kind);
            adapter.loadSpreadsheet("adapter-links-" + System.nanoTime(),
                    new ByteArrayInputStream(workbook((short) (kind == SpreadsheetResourceType.XLS ? 11 : 15))), 10, 5, SpreadsheetType.CELL_VALUES);
            // The changes below go straight to the model book's sheet, not through the view's
            // editing.
            com.mirafen.ss.Sheet sheet = adapter.getView().getModelBook().getSheet(0);
            sheet.addHyperlink(2, 0, 2, 0, "http://localhost/help", 1, "Help");
            ConditionalFormat rule = new ConditionalFormat(sheet);
            // The rule matches values greater than 8, with fill pattern 1, color index 13 and a
            // bold font.
            rule.setOperatorDrectly(ConditionalFormat.eOperatorGreaterThan);
            rule.setFormula1("8", 0, 0);
            rule.setIsPatternDefined(true);
            rule.setFillPattern((byte) 1);
            rule.setFGColor(new ColorRef(13));
            rule.setIsFontDefined(true);
            rule.setIsFontStyleDefined(true);
            rule.setIsFontBold(true);
            sheet.addConditionalFormatsWithoutShrink(new ConditionalFormat[] {rule}, new TArea[] {new TArea(0, 0, 5, 0)});
            // A shape, a picture and a third shape given a row, a column and text are added in
            // turn, and come back in that order at indexes 0, 1 and 2.
            sheet.getDrawingImpl().addAutoShape((short) 1, anchor(3, 2, 5, 4));
            sheet.getDrawingImpl().addPicture(png.toByteArray(), anchor(6, 2, 8, 4));
            AutoShapeImpl comment = (AutoShapeImpl) sheet.getDrawingImpl().addAutoShape((short) 4, anchor(0, 1, 3, 3));
            comment.setRow((short) 1);
            comment.setCol((short) 0);
            comment.createClientTextbox();
            comment.m_ct.setText("Checked");
            byte[] state = adapter.getSpreadsheetData();
            adapter.release();

            SpreadsheetAdapterMirafen restored = new SpreadsheetAdapterMirafen();
            restored.init();
            restored.loadSpreadsheet("adapter-links-" + System.nanoTime(), state, null, 10, 5, SpreadsheetType.CELL_VALUES);
            com.mirafen.ss.Sheet back = restored.getView().getModelBook().getSheet(0);
            assertEquals(1, back.getHyperlinkCount());
            assertEquals("http://localhost/help", back.getHyperlink(0).getLinkString());
            assertEquals("Help", back.getHyperlink(0).getToolTipString());
            // (3, 0) lies inside the rule's area, so exactly that one rule is expected there.
            ConditionalFormat[] formats = back.getConditionalFormats(3, 0);
            assertEquals(1, formats.length);
            assertEquals(ConditionalFormat.eOperatorGreaterThan, formats[0].getOperator());
            assertEquals("8", formats[0].getFormula1(3, 0));
            assertEquals(13, formats[0].getFGColor().getIndex());
            assertTrue(formats[0].isFontStyleDefined() && formats[0].isFontBold());
            assertEquals(3, back.getDrawingImpl().getShapeCount());
            // anchor(3, 2, 5, 4) is zero-based: row 3 and column 2 give C4, row 5 and column 4
            // give E6.
            assertEquals("C4:E6", back.getDrawingImpl().getShapeImpl(0).getClientAnchor().toString());
            // A width above zero shows the picture's image was decoded after the reload.
            assertTrue(((PictureShape) back.getDrawingImpl().getShapeImpl(1)).getImageObj().m_nWidth > 0);
            AutoShapeImpl note = (AutoShapeImpl) back.getDrawingImpl().getShapeImpl(2);
            // One list compares kind, row, column and text together, so a failure shows all four.
            assertEquals(List.of(4, 1, 0, "Checked"), List.of((int) note.m_eShape, (int) note.getRow(), (int) note.getCol(), note.m_ct.getText()));
            restored.release();
        }
    }

    /**
     * A workbook saved as .xlsx (as File > Save As does) keeps its autofilter, with its built-in
     * name in the file's form for it, and its conditional format with the fill that the format
     * gives, in another program's reader and when opened again.
     */
    @Test
    void anXlsxSaveKeepsTheAutofilterAndConditionalFormats() throws Exception
    {
        SpreadsheetAdapterMirafen adapter = new SpreadsheetAdapterMirafen();
        adapter.init();
        adapter.setSpreadsheetResourceType(SpreadsheetResourceType.XLSX);
        adapter.loadSpreadsheet("adapter-save-" + System.nanoTime(), new ByteArrayInputStream(workbook()), 10, 5, SpreadsheetType.CELL_VALUES);
        com.mirafen.ss.Sheet sheet = adapter.getView().getModelBook().getSheet(0);
        // A2 is 5 and A3 is 9 under A1's 2, giving the filter and the rule values on both sides of
        // 8.
        sheet.setNumber(1, 0, 5);
        sheet.setNumber(2, 0, 9);
        // The filter covers rows 0 to 2 of columns A and B, A1:B3 in the file.
        sheet.getRange(0, 0, 2, 1).autoFilter();
        ConditionalFormat rule = new ConditionalFormat(sheet);
        rule.setOperatorDrectly(ConditionalFormat.eOperatorGreaterThan);
        rule.setFormula1("8", 1, 0);
        rule.setIsPatternDefined(true);
        rule.setIsFillPatternDefined(true);
        rule.setFillPattern((byte) 1);
        rule.setIsPatternFGDefined(true);
        rule.setFGColor(new ColorRef(13));
        // The rule is put on A2:A3 only, the range the file must show.
        sheet.addConditionalFormatsWithoutShrink(new ConditionalFormat[] {rule}, new TArea[] {new TArea(1, 0, 2, 0)});
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        adapter.getView().writeXLSX(file);
        adapter.release();
        // Apache POI reads the file as another program would; try-with-resources closes the
        // workbook.
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook other = new org.apache.poi.xssf.usermodel.XSSFWorkbook(new ByteArrayInputStream(file.toByteArray())))
        {
            // The autofilter's built-in name must be the first defined name, in the file's form
            // _xlnm._FilterDatabase.
            assertEquals("_xlnm._FilterDatabase", other.getAllNames().get(0).getNameName());
            assertEquals("A1:B3", other.getSheetAt(0).getCTWorksheet().getAutoFilter().getRef());
            org.apache.poi.ss.usermodel.ConditionalFormatting format = other.getSheetAt(0).getSheetConditionalFormatting().getConditionalFormattingAt(0);
            org.apache.poi.xssf.usermodel.XSSFConditionalFormattingRule read = (org.apache.poi.xssf.usermodel.XSSFConditionalFormattingRule) format.getRule(0);
            // Range, operator, formula and the fill's ARGB hex are compared together; color index
            // 13 must come out as FFFFFF00.
            assertEquals(List.of("A2:A3", org.apache.poi.ss.usermodel.ComparisonOperator.GT, "8", "FFFFFF00"), List.of(format.getFormattingRanges()[0].formatAsString(),
                    read.getComparisonOperation(), read.getFormula1(), read.getPatternFormatting().getFillBackgroundColorColor().getARGBHex()));
        }
        // Opened again, the filter buttons are there and a pick in them hides the rows it leaves.
        SpreadsheetAdapterMirafen reopened = new SpreadsheetAdapterMirafen();
        reopened.init();
        reopened.setSpreadsheetResourceType(SpreadsheetResourceType.XLSX);
        reopened.loadSpreadsheet("adapter-save-" + System.nanoTime(), new ByteArrayInputStream(file.toByteArray()), 10, 5, SpreadsheetType.CELL_VALUES);
        com.mirafen.ss.Sheet back = reopened.getView().getModelBook().getSheet(0);
        // One filter button for each of the range's two columns.
        assertEquals(2, back.getDataFilter().getAutoFilterCount());
        // Keeping values above 6 in column A hides A2 (5) and leaves A3 (9) shown.
        back.getDataFilter().getAPI().getFilter(0).setFilter(com.mirafen.Filter.Operator.GreaterThan, 6, com.mirafen.Filter.Operator.None, 0, true);
        assertEquals(List.of(true, false), List.of(back.isRowHidden(1), back.isRowHidden(2)));
        // The conditional format gives its fill to the cells that match it.
        ConditionalFormat[] formats = back.getConditionalFormats(2, 0);
        // One rule at A3 with color index 13; it does not match A2's 5 and matches A3's 9, since 9
        // > 8.
        assertEquals(List.of(1, 13, false, true), List.of(formats.length, formats[0].getFGColor().getIndex(),
                formats[0].matches(back.getCell(1, 0), 1, 0), formats[0].matches(back.getCell(2, 0), 2, 0)));
        reopened.release();
    }

    /** A hidden comment stays hidden and a shown one is drawn after the saved state, of an .xls or .xlsx workbook. */
    @Test
    void commentsKeepTheirShownFlagInTheSavedState() throws Exception
    {
        for (SpreadsheetResourceType kind : new SpreadsheetResourceType[] {SpreadsheetResourceType.XLS, SpreadsheetResourceType.XLSX})
        {
            SpreadsheetAdapterMirafen adapter = new SpreadsheetAdapterMirafen();
            adapter.init();
            adapter.setSpreadsheetResourceType(kind);
            adapter.loadSpreadsheet("adapter-notes-" + System.nanoTime(),
                    new ByteArrayInputStream(workbook((short) (kind == SpreadsheetResourceType.XLS ? 11 : 15))), 10, 5, SpreadsheetType.CELL_VALUES);
            com.mirafen.ss.Sheet sheet = adapter.getView().getModelBook().getSheet(0);
            for (int row = 1; row <= 2; row++)
            {
                // Two notes, at rows 1 and 2; only the row-2 note is shown, with m_visible and
                // visibility both set.
                AutoShapeImpl comment = (AutoShapeImpl) sheet.getDrawingImpl().addAutoShape((short) 4, anchor(row, 2, row + 2, 4));
                comment.setRow((short) row);
                comment.m_visible = comment.visibility = row == 2;
            }
            byte[] state = adapter.getSpreadsheetData();
            adapter.release();

            SpreadsheetAdapterMirafen restored = new SpreadsheetAdapterMirafen();
            restored.init();
            restored.loadSpreadsheet("adapter-notes-" + System.nanoTime(), state, null, 10, 5, SpreadsheetType.CELL_VALUES);
            com.mirafen.ss.Sheet back = restored.getView().getModelBook().getSheet(0);
            // Shape 0 is the row-1 note and shape 1 the row-2 note, in the order they were added.
            assertFalse(back.getDrawingImpl().getShapeImpl(0).m_visible, "a hidden comment is not drawn");
            assertTrue(back.getDrawingImpl().getShapeImpl(1).m_visible, "a shown comment is drawn");
            restored.release();
        }
    }

    /**
     * A note that another program's .xlsx marks as shown (x:Visible) is drawn, in the file's fill
     * and its text's font, also after the saved state.
     */
    @Test
    void aShownXlsxNoteKeepsItsFillAndFontInTheSavedState() throws Exception
    {
        Book book = new Book(new CellGroup());
        book.init(true);
        AutoShapeImpl note = (AutoShapeImpl) book.getSheet(0).getDrawingImpl().addAutoShape((short) 4, anchor(1, 2, 3, 4));
        note.setRow((short) 1);
        note.setAuthor("Reviewer");
        note.setText("Checked");
        // Tahoma, height 160 and bold are set on the note's text, and must survive both loads
        // below.
        note.m_ct.getMFText().setFont(book.newFont(new Font(book.getGroup(), "Tahoma", 160, true, false)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new SpreadsheetModel(book).write(out, (short) 15);
        // In the .vml parts, hidden becomes an absolute position, every fillColor attribute
        // becomes fillcolor with #ffffe1, and each ClientData gets x:Visible, the way another
        // program writes a shown note.
        byte[] file = rewrite(out.toByteArray(), ".vml", text -> text.replace("visibility:hidden", "position:absolute")
                .replaceAll("fillColor=\"#\\w+\"", "fillcolor=\"#ffffe1\"").replace("</x:ClientData>", "<x:Visible/></x:ClientData>"));
        SpreadsheetAdapterMirafen adapter = new SpreadsheetAdapterMirafen();
        adapter.init();
        adapter.setSpreadsheetResourceType(SpreadsheetResourceType.XLSX);
        adapter.loadSpreadsheet("adapter-shown-note-" + System.nanoTime(), new ByteArrayInputStream(file), 10, 5, SpreadsheetType.CELL_VALUES);
        // The saved state comes from the adapter that loaded the rewritten file.
        byte[] state = adapter.getSpreadsheetData();
        // The first pass checks the adapter that loaded the file, the second a new adapter that is
        // initialised and loaded from the saved state only in that pass.
        for (SpreadsheetAdapterMirafen shown : new SpreadsheetAdapterMirafen[] {adapter, new SpreadsheetAdapterMirafen()})
        {
            if (shown != adapter)
            {
                shown.init();
                shown.loadSpreadsheet("adapter-shown-note-" + System.nanoTime(), state, null, 10, 5, SpreadsheetType.CELL_VALUES);
            }
            AutoShapeImpl back = (AutoShapeImpl) shown.getView().getModelBook().getSheet(0).getDrawingImpl().getShapeImpl(0);
            Font font = back.m_ct.getMFText().getFont(0);
            assertTrue(back.m_visible, "the shown note is drawn");
            // The fill must be the rewritten #ffffe1 and the font the one set before the file was
            // written.
            assertEquals(List.of(0xFFFFE1, "Tahoma", 160, true), List.of(back.getFillColor(), font.getName(), font.getHeight(), font.getBold()));
            shown.release();
        }
    }

    /** The .xlsx with the text of its parts whose names end so rewritten, as another program writes them. */
    static byte[] rewrite(byte[] xlsx, String ending, UnaryOperator<String> change) throws Exception
    {
        // Copies each zip entry under its own name, reading and writing its content as UTF-8 text.
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(xlsx)); ZipOutputStream to = new ZipOutputStream(file))
        {
            for (ZipEntry e; (e = in.getNextEntry()) != null;)
            {
                String text = new String(in.readAllBytes(), UTF_8);
                to.putNextEntry(new ZipEntry(e.getName()));
                // Entries whose names end with ending pass through change; the rest are written
                // back as read.
                to.write((e.getName().endsWith(ending) ? change.apply(text) : text).getBytes(UTF_8));
            }
        }
        return file.toByteArray();
    }

    /**
     * Builds a client anchor from two corners, rows and columns zero-based, as the C4:E6 check
     * shows.
     */
    private static ClientAnchorImpl anchor(int row1, int col1, int row2, int col2)
    {
        ClientAnchorImpl anchor = new ClientAnchorImpl();
        anchor.set(row1, col1, row2, col2);
        return anchor;
    }

    @Test
    void resetZoomAndInputCalls() throws Exception
    {
        SpreadsheetAdapterMirafen adapter = new SpreadsheetAdapterMirafen();
        adapter.init();
        adapter.setSpreadsheetResourceType(SpreadsheetResourceType.XLSX);
        adapter.loadSpreadsheet("adapter-reset-" + System.nanoTime(), new ByteArrayInputStream(workbook()),
                10, 5, SpreadsheetType.CELL_VALUES);
        adapter.initResponseIdents(Set.of("A1", "B1"));
        List<Map<CellIdent, ResponseCellBean>> resets = new ArrayList<>();
        adapter.addSpreadsheetAdapterChangeListener(new SpreadsheetAdapterListener()
        {
            @Override
            public void notifyResponseUpdate(Map<CellIdent, ResponseCellBean> beans, boolean save)
            {
            }

            @Override
            public void notifyResetSpreadsheet(Map<CellIdent, ResponseCellBean> beans)
            {
                resets.add(beans);
            }
        });
        ResponseCellBean answer = new ResponseCellBean();
        answer.setFormattedText("7");
        adapter.updateResponses(Map.of("A1", answer));
        // A1 becomes 7 in the view once the response is applied.
        assertEquals(7, adapter.getView().getNumber(0, 0));

        // Reset (after the confirmation box) brings the loaded workbook back and reports it.
        adapter.reloadSpreadsheet();
        // The reload brings back the loaded A1 of 2, and the reset report gives B1 as 20, 2 × 10.
        assertEquals(2, adapter.getView().getNumber(0, 0));
        assertEquals("20", resets.get(0).get(new CellIdent("B1")).getFormattedText());

        adapter.setZoom(1.25f);
        // A zoom factor of 1.25 becomes a view scale of 125.
        assertEquals(125, adapter.getView().getViewScale());

        // The count of mouse listeners before input is turned off; turning it off removes all of
        // them, and turning it on again restores the same number.
        int mouseListeners = adapter.getView().getMouseListeners().length;
        adapter.setInputEnabled(false);
        assertEquals(0, adapter.getView().getMouseListeners().length);
        adapter.setInputEnabled(true);
        assertEquals(mouseListeners, adapter.getView().getMouseListeners().length);
        adapter.release();
    }

    @Test
    void entriesTypedInTheShownPanelPassTheEndEditChecks() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        SpreadsheetAdapterMirafen adapter = new SpreadsheetAdapterMirafen();
        adapter.init();
        adapter.setSpreadsheetResourceType(SpreadsheetResourceType.XLSX);
        adapter.loadSpreadsheet("adapter-shown-" + System.nanoTime(), new ByteArrayInputStream(workbook()),
                10, 5, SpreadsheetType.CELL_VALUES);
        JFrame frame = new JFrame();
        frame.add(adapter.getSpreadsheetComponent());
        frame.setSize(600, 400);
        // setVisible goes through OnScreen.run, so it runs on the event thread.
        OnScreen.run(() -> frame.setVisible(true));
        OnScreen.run(() -> {
            View view = adapter.getView();
            // The edit bar is the first text component inside the view's first Panel.
            JTextComponent editBar = OnScreen.find(OnScreen.find(view, Panel.class), JTextComponent.class);
            List<String> messages = new ArrayList<>();
            // Each box that shows is closed by the timer's handler and its message recorded in
            // order; the timer stops in finally.
            Timer boxes = OnScreen.onDialogs(box -> messages.add(OnScreen.close(box)));
            try
            {
                // The host's insertText goes into the edit bar; Enter there enters it.
                view.setActiveCell(1, 0);
                // The edit stays open after insertText, here for A2, and closes with the Enter in
                // the bar below.
                assertTrue(adapter.insertText("12", view));
                assertTrue(adapter.isEditInProgress());
                OnScreen.enter(editBar);
                assertEquals(12, view.getNumber(1, 0));
                assertFalse(adapter.isEditInProgress());

                // Typed in a cell: a hyperlink and a formula that starts "=*(" are refused, with a box.
                view.setActiveCell(2, 0);
                // Typing = in the view opens the cell's editor; the rest is typed into that
                // editor's text area.
                OnScreen.type(view, "=");
                JTextComponent cell = adapter.getPanelWithMenu().getCellEditTextArea();
                OnScreen.type(cell, "hyperlink(\"x\")");
                OnScreen.enter(cell);
                // The hyperlink entry is refused, so A3 stays empty.
                assertEquals("", view.getText(2, 0));
                // A refused entry stays in its editor until the edit is left.
                view.cancelEdit();
                assertTrue(adapter.insertText("=*(A1)", view));
                OnScreen.enter(editBar);
                assertEquals("", view.getText(2, 0));
                view.cancelEdit();
                // Two boxes so far, in the order of the refusals: message 2 for the hyperlink,
                // then message 1 for the =*( formula.
                assertEquals(List.of(LocalDesignerInfo.getString((short) 2), LocalDesignerInfo.getString((short) 1)),
                        messages);

                // Past the size limit, an entry is emptied.
                adapter.setSpreadsheetDataSize(SpreadsheetAdapterMirafen.MAX_SS_TEXT_LENGTH + 1);
                view.setActiveCell(3, 0);
                OnScreen.type(view, "5");
                OnScreen.enter(view);
                // The 5 is not kept in A4, and the third box carries message 9.
                assertEquals("", view.getText(3, 0));
                assertEquals(LocalDesignerInfo.getString((short) 9), messages.get(2));

                // With input off, the edit bar leaves the window, and comes back with it on.
                adapter.setInputEnabled(false);
                // isDisplayable false means the bar was taken out of the window's hierarchy.
                assertFalse(editBar.isDisplayable());
                adapter.setInputEnabled(true);
                assertTrue(editBar.isDisplayable());
            }
            finally
            {
                // Stopping the timer keeps it from handling dialogs after the test.
                boxes.stop();
                adapter.release();
                frame.dispose();
            }
        });
    }

    /**
     * Loads the default workbook, adds the adapter's component to the frame and shows it on the
     * event thread; the caller releases the adapter and disposes the frame.
     */
    private static SpreadsheetAdapterMirafen shown(JFrame frame) throws Exception
    {
        SpreadsheetAdapterMirafen adapter = new SpreadsheetAdapterMirafen();
        adapter.init();
        adapter.setSpreadsheetResourceType(SpreadsheetResourceType.XLSX);
        adapter.loadSpreadsheet("adapter-shown-" + System.nanoTime(), new ByteArrayInputStream(workbook()),
                10, 5, SpreadsheetType.CELL_VALUES);
        frame.add(adapter.getSpreadsheetComponent());
        frame.setSize(600, 400);
        OnScreen.run(() -> frame.setVisible(true));
        return adapter;
    }

    /** After Reset, the entries typed before it can't be undone onto the restored workbook. */
    @Test
    void resetLeavesNothingToUndo() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        JFrame frame = new JFrame();
        SpreadsheetAdapterMirafen adapter = shown(frame);
        DesignerPanel panel = adapter.getPanelWithMenu().getDesignerPanel();
        OnScreen.run(() -> {
            try
            {
                View view = adapter.getView();
                // 5 typed into A3 and entered gives the designer panel something to undo.
                view.setActiveCell(2, 0);
                OnScreen.type(view, "5");
                OnScreen.enter(view);
                assertTrue(panel.canUndo());
                adapter.reloadSpreadsheet();
                assertEquals("", view.getText(2, 0));
                // After reloadSpreadsheet A3 is empty again and no undo is left.
                assertFalse(panel.canUndo());
            }
            finally
            {
                adapter.release();
                frame.dispose();
            }
        });
    }

    @Test
    void aClickInTheEditBarEditsTheActiveCell() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        JFrame frame = new JFrame();
        SpreadsheetAdapterMirafen adapter = shown(frame);
        View view = adapter.getView();
        JTextComponent[] bar = new JTextComponent[1];
        // The bar is looked up on the event thread and handed out through a one-element array.
        OnScreen.run(() -> bar[0] = OnScreen.find(OnScreen.find(view, Panel.class), JTextComponent.class));
        JTextComponent editBar = bar[0];
        // A press and release at (5, 5) in the bar, the click that starts an edit of the active
        // cell.
        OnScreen.Body click = () -> {
            editBar.dispatchEvent(new MouseEvent(editBar, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK,
                    5, 5, 1, false, MouseEvent.BUTTON1));
            editBar.dispatchEvent(new MouseEvent(editBar, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false,
                    MouseEvent.BUTTON1));
        };
        try
        {
            // A1 holds 2 from the workbook, so the bar shows 2 after the click.
            OnScreen.run(() -> view.setActiveCell(0, 0));
            OnScreen.run(click);
            OnScreen.run(() -> {
                // End, BackSpace and the typed keys act on the bar's text "2"; Enter enters it.
                OnScreen.press(editBar, KeyEvent.VK_END, 0);
                OnScreen.press(editBar, KeyEvent.VK_BACK_SPACE, 0);
                OnScreen.type(editBar, "25");
                OnScreen.enter(editBar);
                assertEquals(25, view.getNumber(0, 0));
                // B1 follows A1 × 10: 25 gives 250.
                assertEquals(250, view.getNumber(0, 1));
                view.setActiveCell(0, 0);
            });
            OnScreen.run(click);
            OnScreen.run(() -> {
                OnScreen.type(editBar, "7");
                // Escape drops the typed 7, so A1 stays 25.
                OnScreen.press(editBar, KeyEvent.VK_ESCAPE, 0);
                assertEquals(25, view.getNumber(0, 0));
            });
            // Checked in a later run, after what Escape queued has run, the bar shows the cell's
            // 25 again.
            OnScreen.run(() -> assertEquals("25", editBar.getText()));
        }
        finally
        {
            // Release and dispose run on the event thread, even when a check above failed.
            OnScreen.run(() -> {
                adapter.release();
                frame.dispose();
            });
        }
    }

    @Test
    void textInsertedAtTheActiveCellIsEnteredWithEnter() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        JFrame frame = new JFrame();
        SpreadsheetAdapterMirafen adapter = shown(frame);
        OnScreen.run(() -> {
            try
            {
                adapter.getView().setActiveCell(1, 0);
                // The component for the active cell, A2, receives the text and the Enter.
                JComponent cell = adapter.getActiveCell();
                assertTrue(adapter.insertText("12", cell));
                OnScreen.enter(cell);
                assertEquals(12, adapter.getView().getNumber(1, 0));
                // Enter closes the edit, and the value reaches A2 as a number.
                assertFalse(adapter.isEditInProgress());
            }
            finally
            {
                adapter.release();
                frame.dispose();
            }
        });
    }

    /** A drag on a column heading's right edge sets the column's width, and the saved state keeps it. */
    @Test
    void aDragOnAColumnHeadingsEdgeSetsItsWidth() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        JFrame frame = new JFrame();
        SpreadsheetAdapterMirafen adapter = shown(frame);
        View view = adapter.getView();
        java.awt.Rectangle cell = new java.awt.Rectangle();
        byte[][] state = new byte[1][];
        for (int i = 0; i < 100 && !frame.isFocused(); i++)
            Thread.sleep(20); // the window is active, as when the user works in it
        OnScreen.run(() -> {
            try
            {
                // B1's pixel rectangle; its right edge is the border between the B and C headings.
                view.rangeToPixels(0, 1, 0, 1, cell);
                // B's right edge in the heading band above row 1, dragged 30 pixels right
                int x = cell.x + cell.width, y = cell.y - 6;
                for (int[] event : new int[][] {{MouseEvent.MOUSE_MOVED, x}, {MouseEvent.MOUSE_PRESSED, x},
                        {MouseEvent.MOUSE_DRAGGED, x + 30}, {MouseEvent.MOUSE_RELEASED, x + 30}})
                    view.dispatchEvent(new MouseEvent(view, event[0], 0, event[0] == MouseEvent.MOUSE_MOVED ? 0
                            : InputEvent.BUTTON1_DOWN_MASK, event[1], y, 1, false, MouseEvent.BUTTON1));
                java.awt.Rectangle wider = new java.awt.Rectangle();
                view.rangeToPixels(0, 1, 0, 1, wider);
                // The column is exactly 30 pixels wider, the length of the drag.
                assertEquals(cell.width + 30, wider.width);
                // The saved state is taken on the event thread and handed out through a
                // one-element array.
                state[0] = adapter.getSpreadsheetData();
            }
            finally
            {
                adapter.release();
                frame.dispose();
            }
        });
        SpreadsheetAdapterMirafen restored = new SpreadsheetAdapterMirafen();
        restored.init();
        // The saved state is loaded into a new adapter after the shown one is released.
        restored.loadSpreadsheet("adapter-width-" + System.nanoTime(), state[0], null, 10, 5, SpreadsheetType.CELL_VALUES);
        // B, as wide as A before the drag, comes back wider
        assertTrue(restored.getView().getColWidth(1) > restored.getView().getColWidth(0));
        restored.release();
    }
}
