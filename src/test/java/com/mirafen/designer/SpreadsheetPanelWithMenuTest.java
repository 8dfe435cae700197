package com.mirafen.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.mirafen.ConditionFormat;
import com.mirafen.GRObject;
import com.mirafen.View;
import com.mirafen.ss.ComboCell;
import com.mirafen.ss.FormControlDrawing;
import com.mirafen.ss.SSView;
import com.mirafen.ss.Sheet;
import com.mirafen.util.EditException;
import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The designer's menu items that act on the sheet itself (the dialogs' items are
 * SpreadsheetDialogsTest's), clicked as the host's panel joins them: one test a menu.
 */
class SpreadsheetPanelWithMenuTest
{
    private SpreadsheetAdapterMirafen adapter;
    private SpreadsheetPanelWithMenu panel;
    private CellMenuBar menus;
    private View view;

    @BeforeEach
    void open() throws Exception
    {
        adapter = new SpreadsheetAdapterMirafen();
        adapter.init();
        panel = adapter.getPanelWithMenu();
        menus = (CellMenuBar) panel.getComponent(0);
        view = panel.getView();
        view.setNumber(0, 0, 4);
        view.setFormula(0, 1, "A1*2");
    }

    @AfterEach
    void close()
    {
        adapter.release();
    }

    @Test
    void fileItemsSetThePrintRangesAndStartANewBook() throws Exception
    {
        OnScreen.run(() -> {
            view.setSelection(1, 0, 1, 0);
            menus.filePrintSetArea.doClick(0);
            assertEquals("Sheet1!$A$2:$A$2", view.getPrintArea());
            view.setSelection(0, 0, 0, 16383);
            menus.filePrintSetTitles.doClick(0);
            assertEquals("Sheet1!$1:$1", view.getPrintTitles());

            menus.fileNew.doClick(0);
            assertEquals("", view.getText(0, 0));
        });
    }

    @Test
    void editItemsCopyFillClearAndUndo() throws Exception
    {
        OnScreen.run(() -> {
            // Column AutoFit also fits the row heights; fitted heights must not swell the saved book
            // past the paste's size limit.
            menus.formatColumnAutoFit.doClick(0);
            view.setSelection(0, 0, 0, 0);
            menus.editCopy.doClick(0);
            view.setSelection(5, 0, 5, 0);
            menus.editPaste.doClick(0);
            assertEquals(4, view.getNumber(5, 0));
            menus.editUndo.doClick(0);
            assertEquals("", view.getText(5, 0));
            menus.editRedo.doClick(0);
            assertEquals(4, view.getNumber(5, 0));
            menus.editCut.doClick(0);
            view.setSelection(6, 0, 6, 0);
            menus.editPaste.doClick(0);
            assertEquals("", view.getText(5, 0));
            assertEquals(4, view.getNumber(6, 0));

            view.setSelection(0, 1, 2, 1);
            menus.editFillDown.doClick(0);
            assertEquals("A3*2", view.getFormula(2, 1));
            view.setSelection(0, 0, 0, 2);
            menus.editFillRight.doClick(0);
            assertEquals(4, view.getNumber(0, 2));

            view.setSelection(6, 0, 6, 0);
            menus.formatBold.doClick(0);
            menus.editClearFormats.doClick(0);
            assertFalse(view.getCellFormat().isFontBold());
            assertEquals(4, view.getNumber(6, 0));
            menus.editClearContents.doClick(0);
            assertEquals("", view.getText(6, 0));
            view.setSelection(0, 2, 0, 2);
            menus.formatBold.doClick(0);
            menus.editClearAll.doClick(0);
            assertEquals("", view.getText(0, 2));
            assertFalse(view.getCellFormat().isFontBold());

            menus.editCopyCellFormat.doClick(0);
            assertTrue(view.isFormatPaintMode());
            menus.editCopyCellFormat.doClick(0);
            assertFalse(view.isFormatPaintMode());

            view.addChart(1, 1, 4, 6);
            view.addChart(2, 2, 5, 7);
            menus.editSelectAllObjects.doClick(0);
            assertEquals(2, view.getSelectedObjectCount());
            menus.editSelectAll.doClick(0);
            assertEquals(1048575, view.getSelEndRow());
            assertEquals(16383, view.getSelEndCol());
        });
    }

    @Test
    void viewItemsShowAndHideTheBars() throws Exception
    {
        OnScreen.run(() -> {
            DesignerPanel designer = panel.getDesignerPanel();
            boolean shown = view.isShowEditBar();
            menus.viewFormulaBar.doClick(0);
            assertEquals(!shown, view.isShowEditBar());
            boolean standard = designer.toolbars[DesignerPanel.STANDARD].isVisible();
            boolean format = designer.toolbars[DesignerPanel.FORMAT].isVisible();
            boolean drawing = designer.toolbars[DesignerPanel.DRAW].isVisible();
            boolean status = designer.sbar.isVisible();
            menus.viewToolbarsStandard.doClick(0);
            menus.viewToolbarsFormat.doClick(0);
            menus.viewToolbarsDrawing.doClick(0);
            menus.viewStatusBar.doClick(0);
            assertEquals(!standard, designer.toolbars[DesignerPanel.STANDARD].isVisible());
            assertEquals(!format, designer.toolbars[DesignerPanel.FORMAT].isVisible());
            assertEquals(!drawing, designer.toolbars[DesignerPanel.DRAW].isVisible());
            assertEquals(!status, designer.sbar.isVisible());
        });
    }

    @Test
    void insertItemsShiftTheCellsAndAddBreaksAndSheets() throws Exception
    {
        OnScreen.run(() -> {
            view.setSelection(0, 0, 0, 0);
            menus.insertRows.doClick(0);
            assertEquals(8, view.getNumber(1, 1));
            // A row inserted below the first takes the formats of the row above it, and no more
            // cells than that row has: the columns can still be shifted right.
            view.setSelection(1, 0, 1, 0);
            menus.insertRows.doClick(0);
            menus.insertColumns.doClick(0);
            assertEquals(4, view.getNumber(2, 1));
            assertEquals("B3*2", view.getFormula(2, 2));

            // Insert / Page Break adds a break at the selection, or takes away the one there.
            view.setSelection(5, 0, 5, 0);
            menus.insertPageBreak.doClick(0);
            assertEquals(5, view.getNextRowPageBreak(0));
            menus.insertPageBreak.doClick(0);
            assertEquals(-1, view.getNextRowPageBreak(0));

            menus.insertWorksheet.doClick(0);
            assertEquals(2, view.getNumSheets());
            assertEquals("", view.getText(1, 2));
        });
    }

    @Test
    void formatAndToolsItemsChangeTheCellsRowsColumnsAndObjects() throws Exception
    {
        OnScreen.run(() -> {
            view.setSelection(0, 0, 0, 0);
            menus.formatBold.doClick(0);
            menus.formatUnderline.doClick(0);
            assertTrue(view.getCellFormat().isFontBold());
            assertEquals(1, view.getCellFormat().getFontUnderline());
            menus.formatUnderline.doClick(0);
            assertEquals(0, view.getCellFormat().getFontUnderline());

            view.setSelection(1, 2, 2, 3);
            menus.formatRowHide.doClick(0);
            menus.formatColumnHide.doClick(0);
            assertTrue(view.isRowHidden(2) && view.isColHidden(3));
            menus.formatRowUnhide.doClick(0);
            menus.formatColumnUnhide.doClick(0);
            assertFalse(view.isRowHidden(2) || view.isColHidden(3));

            // Column / AutoFit fits every column of the selection to its cells.
            view.setText(1, 0, "a text a good deal wider than a column");
            int width = view.getColWidth(0);
            view.setSelection(0, 0, 1, 1);
            menus.formatColumnAutoFit.doClick(0);
            assertTrue(view.getColWidth(0) > width);

            view.setSelection(3, 2, 3, 2);
            menus.formatFreezePanes.doClick(0);
            assertEquals(3, view.getFixedRows());
            assertEquals(2, view.getFixedCols());
            menus.formatFreezePanes.doClick(0);
            assertEquals(0, view.getFixedRows());

            view.addChart(1, 1, 4, 6);
            GRObject back = view.getFirstObject();
            view.addChart(2, 2, 5, 7);
            FormControlDrawing drawing = view.getSelSheet().getDrawingImpl();
            view.setSelection(0, 0, 0, 0);
            view.addSelection(back);
            menus.formatBringToFront.doClick(0);
            assertSame(back.getShapeImpl(), drawing.getShape(1));
            menus.formatSendToBack.doClick(0);
            assertSame(back.getShapeImpl(), drawing.getShape(0));

            view.setAutoRecalc(false);
            view.setNumber(0, 0, 5);
            menus.toolsRecalc.doClick(0);
            assertEquals(10, view.getNumber(0, 1));

            menus.formatSheetProtection.doClick(0);
            assertTrue(view.isEnableProtection());
            // A protected sheet takes no font toggle.
            menus.formatItalic.doClick(0);
            assertFalse(view.getCellFormat().isFontItalic());
        });
    }

    /** The menus' shortcut keys act when pressed in the sheet: a range copied, pasted and undone. */
    @Test
    void shortcutKeysPressedInTheSheetCopyPasteAndUndo() throws Exception
    {
        OnScreen.run(() -> {
            view.setSelection(0, 0, 0, 1);
            OnScreen.press(view, KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
            view.setSelection(3, 0, 3, 0);
            OnScreen.press(view, KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK);
            assertEquals(4, view.getNumber(3, 0));
            assertEquals("A4*2", view.getFormula(3, 1));
            OnScreen.press(view, KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
            assertEquals("", view.getText(3, 1));
        });
    }

    /**
     * With a shape selected, Delete, Edit / Clear and Edit / Cut take the shape, each undone, and
     * leave the cells and the scrolled sheet as they are.
     */
    @Test
    void deleteClearAndCutTakeTheSelectedShape() throws Exception
    {
        OnScreen.run(() -> {
            GRObject oval = view.addObject(GRObject.eOval, 1, 1, 3, 4);
            view.setTopRow(20);
            for (javax.swing.AbstractButton item : new javax.swing.AbstractButton[] {null, menus.editClearAll, menus.editCut}) {
                view.addSelection(oval);
                if (item == null)
                    OnScreen.press(view, KeyEvent.VK_DELETE, 0);
                else
                    item.doClick(0);
                assertEquals(null, view.getFirstObject());
                assertEquals(4, view.getNumber(0, 0));
                assertEquals(20, view.getTopRow());
                menus.editUndo.doClick(0);
                assertEquals(oval.getShapeImpl(), view.getFirstObject().getShapeImpl());
            }
            // a cell chosen again is what Delete takes
            view.setNumber(21, 0, 5);
            view.setActiveCell(20, 0);
            OnScreen.press(view, KeyEvent.VK_DOWN, 0);
            OnScreen.press(view, KeyEvent.VK_DELETE, 0);
            assertEquals("", view.getText(21, 0));
            assertEquals(oval.getShapeImpl(), view.getFirstObject().getShapeImpl());
        });
    }

    /** In a book with a conditional format, a copied cell is pasted, and a cut one moved and put back by Undo. */
    @Test
    void pasteInABookWithAConditionalFormat() throws Exception
    {
        OnScreen.run(() -> {
            view.setSelection(0, 0, 1, 0);
            ConditionFormat rule = view.CreateConditionFormat();
            rule.setType(ConditionFormat.TypeCell);
            rule.setOperator(ConditionFormat.OperatorGreaterThan);
            rule.setFormula1("2", 0, 0);
            view.setConditionalFormats(new ConditionFormat[] { rule });
            view.setSelection(0, 0, 0, 0);
            menus.editCopy.doClick(0);
            view.setSelection(1, 7, 1, 7);
            menus.editPaste.doClick(0);
            assertEquals(4, view.getNumber(1, 7));
            menus.editCut.doClick(0);
            view.setSelection(1, 8, 1, 8);
            menus.editPaste.doClick(0);
            assertEquals("", view.getText(1, 7));
            assertEquals(4, view.getNumber(1, 8));
            menus.editUndo.doClick(0);
            assertEquals(4, view.getNumber(1, 7));
        });
    }

    /**
     * Edit / Delete of a whole column is taken back by one Edit / Undo and done again by Redo; the
     * paste made before it stays through the Undo and is undone on its own afterwards.
     */
    @Test
    void deleteOfAWholeColumnIsUndoneAndRedone() throws Exception
    {
        OnScreen.run(() -> {
            menus.editCopy.doClick(0);
            view.setSelection(0, 7, 0, 7);
            menus.editPaste.doClick(0);
            view.setSelection(0, 2, 0, 2);
            view.editDelete((short) 4);
            assertEquals(4, view.getNumber(0, 6));
            menus.editUndo.doClick(0);
            assertEquals(4, view.getNumber(0, 7));
            assertEquals("", view.getText(0, 6));
            menus.editRedo.doClick(0);
            assertEquals(4, view.getNumber(0, 6));
            menus.editUndo.doClick(0);
            menus.editUndo.doClick(0);
            assertEquals("", view.getText(0, 7));
        });
    }

    /** Edit / Delete with Shift cells up in a column that a merged range only crosses is refused, and leaves the merge and its text. */
    @Test
    void aShiftUpThroughPartOfAMergeLeavesTheMerge() throws Exception
    {
        OnScreen.run(() -> {
            Sheet sheet = ((SSView) view.getController().getView()).getBook().getSheet(0);
            view.setText(9, 0, "note");
            sheet.mergeCellsDirect(9, 0, 9, 2, false);
            view.setSelection(1, 2, 1, 2);
            assertThrows(EditException.class, () -> view.editDelete((short) 2));
            assertEquals("A10:C10", sheet.getMergedCell(9, 2).toString());
            assertEquals("note", view.getText(9, 0));
        });
    }

    /** Edit / Sort and Edit / Fill (Down, Right) are each taken back by one Undo and done again by Redo. */
    @Test
    void sortAndFillAreUndoneAndRedone() throws Exception
    {
        OnScreen.run(() -> {
            view.setNumber(1, 0, 9);
            view.sort(0, 0, 1, 0, true, new int[] { -1 });
            assertEquals(9, view.getNumber(0, 0));
            menus.editUndo.doClick(0);
            assertEquals(4, view.getNumber(0, 0));
            menus.editRedo.doClick(0);
            assertEquals(9, view.getNumber(0, 0));
            menus.editUndo.doClick(0);
            view.setSelection(0, 0, 1, 0);
            menus.editFillDown.doClick(0);
            assertEquals(4, view.getNumber(1, 0));
            menus.editUndo.doClick(0);
            assertEquals(9, view.getNumber(1, 0));
            view.setSelection(0, 0, 0, 1);
            menus.editFillRight.doClick(0);
            assertEquals("", view.getFormula(0, 1));
            menus.editUndo.doClick(0);
            assertEquals("A1*2", view.getFormula(0, 1));
            menus.editRedo.doClick(0);
            assertEquals(4, view.getNumber(0, 1));
        });
    }

    /**
     * In a sheet with a conditional format and a name on its cells, a Delete undone; the format's
     * range that the Undo put back is the format's own again, so that the moves that split it go
     * on: Insert / Rows inserts (it did nothing).
     */
    @Test
    void insertRowsAfterAnUndoInAConditionalFormatsRange() throws Exception
    {
        OnScreen.run(() -> {
            formatQuantitiesAndUndoADelete();
            view.setSelection(2, 2, 2, 2);
            view.editInsert((short) 3);
            assertEquals("", view.getText(2, 2));
            assertEquals(4, view.getNumber(3, 2));
            assertEquals(1, view.getSelSheet().getConditionalFormats(3, 2).length);
        });
    }

    /** As above, Cut and Paste after the Undo moves the cells (they were lost). */
    @Test
    void cutAndPasteAfterAnUndoInAConditionalFormatsRange() throws Exception
    {
        OnScreen.run(() -> {
            formatQuantitiesAndUndoADelete();
            view.setSelection(1, 2, 2, 2);
            menus.editCut.doClick(0);
            view.setSelection(1, 7, 1, 7);
            menus.editPaste.doClick(0);
            assertEquals(10, view.getNumber(1, 7));
            assertEquals(4, view.getNumber(2, 7));
        });
    }

    /**
     * An Undo puts a copy of the drawing's shape tree in place; the filter buttons that Insert /
     * Columns then lays out anew have views to be painted by (the view kept the old tree: none).
     */
    @Test
    void filterButtonsMadeAfterAnUndoAreShown() throws Exception
    {
        SSView ssView = (SSView) view.getController().getView();
        Sheet sheet = ssView.getBook().getSheet(0);
        OnScreen.run(() -> {
            view.setNumber(1, 0, 5);
            sheet.getRange(0, 0, 2, 1).autoFilter();
        });
        assertEquals(List.of(true, true), filterButtonsShown(ssView, sheet, 2));
        OnScreen.run(() -> {
            view.setSelection(1, 0, 1, 0);
            OnScreen.press(view, KeyEvent.VK_DELETE, 0);
            menus.editUndo.doClick(0);
            assertEquals(5, view.getNumber(1, 0));
            view.setSelection(1, 1, 1, 1);
            menus.insertColumns.doClick(0);
        });
        assertEquals(List.of(true, true, true), filterButtonsShown(ssView, sheet, 3));
    }

    /** Whether each filter button has a view, once the book's thread pool has laid out count of them. */
    private List<Boolean> filterButtonsShown(SSView ssView, Sheet sheet, int count) throws Exception
    {
        List<Boolean> shown = new ArrayList<Boolean>();
        for (int i = 0; i < 30 && (shown.size() != count || shown.contains(false)); i++) {
            Thread.sleep(100);
            shown.clear();
            OnScreen.run(() -> {
                for (int j = 0; j < sheet.getDrawingImpl().getShapeCount(); j++)
                    if (sheet.getDrawingImpl().getShapeImpl(j) instanceof ComboCell box && box.isUsedByFilter())
                        shown.add(ssView.getDrawingView().findShapeView(box) != null);
            });
        }
        return shown;
    }

    private void formatQuantitiesAndUndoADelete() throws Exception
    {
        double[] quantities = { 10, 4, 7, 12, 3 };
        for (int i = 0; i < quantities.length; i++)
            view.setNumber(1 + i, 2, quantities[i]);
        view.setDefinedName("Quantities", "Sheet1!$C$2:$C$6");
        view.setSelection(1, 2, 5, 2);
        ConditionFormat rule = view.CreateConditionFormat();
        rule.setType(ConditionFormat.TypeCell);
        rule.setOperator(ConditionFormat.OperatorGreaterThan);
        rule.setFormula1("8", 1, 2);
        view.setConditionalFormats(new ConditionFormat[] { rule });
        view.setSelection(3, 2, 3, 2);
        OnScreen.press(view, KeyEvent.VK_DELETE, 0);
        assertEquals("", view.getText(3, 2));
        menus.editUndo.doClick(0);
        assertEquals(7, view.getNumber(3, 2));
    }

    /**
     * Insert / Rows (shift type 3) inside a conditional format's range, with a link below it,
     * inserts one row and moves the link (it hung: the range's split made a second pass put the
     * link on the moved list again, in a loop); Edit / Undo takes the row back.
     */
    @Test
    void insertRowsInAConditionalFormatsRangeMovesTheLinkBelow() throws Exception
    {
        view.setSelection(1, 2, 5, 2);
        ConditionFormat rule = view.CreateConditionFormat();
        rule.setType(ConditionFormat.TypeCell);
        rule.setOperator(ConditionFormat.OperatorGreaterThan);
        rule.setFormula1("8", 1, 2);
        view.setConditionalFormats(new ConditionFormat[] { rule });
        view.setNumber(5, 2, 12);
        view.addHyperlink(11, 0, 11, 0, "http://localhost/help", 0, null);
        view.setSelection(2, 2, 2, 2);
        // the menu item's call, on a thread of its own that can be stopped if it does not end
        Thread insert = new Thread(() -> {
            try
            {
                view.editInsert((short) 3);
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        });
        insert.start();
        insert.join(20000);
        boolean hung = insert.isAlive();
        if (hung)
            insert.stop(); // so that the book's lock is let go and the suite goes on
        assertFalse(hung, "Insert / Rows did not end");
        assertEquals(12, view.getNumber(6, 2));
        assertEquals(1, view.getSelSheet().getConditionalFormats(6, 2).length);
        assertTrue(view.getSelSheet().isHyperlink(12, 0));
        OnScreen.run(() -> menus.editUndo.doClick(0));
        assertEquals(12, view.getNumber(5, 2));
        assertTrue(view.getSelSheet().isHyperlink(11, 0));
    }

    /** File / Save after Save As writes the book to the same file, without asking for a name again. */
    @Test
    void saveAfterSaveAsWritesTheSameFile() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        File file = File.createTempFile("saved", ".xls");
        List<String> asked = new ArrayList<>();
        Timer chooser = OnScreen.onDialogs(dialog -> {
            asked.add(dialog.getTitle());
            JFileChooser files = OnScreen.find(dialog, JFileChooser.class);
            files.setSelectedFile(file);
            files.approveSelection();
        });
        OnScreen.run(() -> menus.fileSaveAs.doClick(0));
        OnScreen.run(() -> {
            view.setNumber(2, 0, 7);
            menus.fileSave.doClick(0);
        });
        chooser.stop();
        assertEquals(1, asked.size());
        View saved = new View();
        saved.read(file.getPath());
        assertEquals(7, saved.getNumber(2, 0));
        file.delete();
    }

    /** A range dragged upward pastes at its active cell, its bottom: a paste that would run past the last row is refused. */
    @Test
    void aPastePastTheLastRowFromARangeDraggedUpwardIsRefused() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        List<String> shown = new ArrayList<>();
        Timer boxes = OnScreen.onDialogs(box -> shown.add(OnScreen.close(box)));
        OnScreen.run(() -> {
            view.setMaxRow(9);
            view.setSelection(0, 0, 2, 0);
            menus.editCopy.doClick(0);
            view.setSelection(5, 0, 8, 0);
            view.setActiveCell(8, 0);
            menus.editPaste.doClick(0);
            assertEquals("", view.getText(8, 0));
        });
        boxes.stop();
        assertEquals(1, shown.size());
    }

    /** Edit / Delete Sheet asks first, and deletes the sheet only on Yes. */
    @Test
    void deleteSheetAsksFirst() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        view.setNumSheets(2);
        Timer no = OnScreen.onDialogs(box -> OnScreen.find(box, JOptionPane.class).setValue(JOptionPane.NO_OPTION));
        OnScreen.run(() -> menus.editDeleteSheet.doClick(0));
        no.stop();
        assertEquals(2, view.getNumSheets());
        Timer yes = OnScreen.onDialogs(box -> OnScreen.find(box, JOptionPane.class).setValue(JOptionPane.YES_OPTION));
        OnScreen.run(() -> menus.editDeleteSheet.doClick(0));
        yes.stop();
        assertEquals(1, view.getNumSheets());
    }
}
