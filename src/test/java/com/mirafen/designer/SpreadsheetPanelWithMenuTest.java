package com.mirafen.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirafen.View;
import org.junit.jupiter.api.Test;

/** The designer's menu items, clicked as the host's panel joins them, act on the view. */
class SpreadsheetPanelWithMenuTest
{
    @Test
    void fileEditInsertFormatAndToolsItemsChangeTheView() throws Exception
    {
        SpreadsheetAdapterMirafen adapter = new SpreadsheetAdapterMirafen();
        adapter.init();
        SpreadsheetPanelWithMenu panel = adapter.getPanelWithMenu();
        CellMenuBar menus = (CellMenuBar) panel.getComponent(0);
        View view = panel.getView();
        view.setNumber(0, 0, 4);
        view.setFormula(0, 1, "A1*2");

        view.setSelection(0, 0, 0, 0);
        menus.formatBold.doClick(0);
        assertTrue(view.getCellFormat().isFontBold());

        menus.insertRows.doClick(0);
        assertEquals(4, view.getNumber(1, 0));
        assertEquals(8, view.getNumber(1, 1));

        view.setSelection(1, 0, 1, 0);
        menus.editClearContents.doClick(0);
        menus.toolsRecalc.doClick(0);
        assertEquals(0, view.getNumber(1, 1));

        menus.formatRowHide.doClick(0);
        assertTrue(view.isRowHidden(1));
        menus.formatRowUnhide.doClick(0);
        assertFalse(view.isRowHidden(1));
        menus.filePrintSetArea.doClick(0);
        assertEquals("Sheet1!$A$2:$A$2", view.getPrintArea());

        boolean shown = view.isShowEditBar();
        menus.viewFormulaBar.doClick(0);
        assertEquals(!shown, view.isShowEditBar());

        menus.formatSheetProtection.doClick(0);
        assertTrue(view.isEnableProtection());
        // A protected sheet takes no font toggle.
        menus.formatItalic.doClick(0);
        assertFalse(view.getCellFormat().isFontItalic());

        menus.editSelectAll.doClick(0);
        assertEquals(1048575, view.getSelEndRow());

        view.setNumber(0, 0, 5);
        menus.fileNew.doClick(0);
        assertEquals("", view.getText(0, 0));
        adapter.release();
    }

    @Test
    void undoRedoFreezePanesAndToolbarItems() throws Exception
    {
        SpreadsheetAdapterMirafen adapter = new SpreadsheetAdapterMirafen();
        adapter.init();
        SpreadsheetPanelWithMenu panel = adapter.getPanelWithMenu();
        CellMenuBar menus = (CellMenuBar) panel.getComponent(0);
        View view = panel.getView();
        view.setNumber(0, 0, 4);

        // Format / Cells records the book before its dialog changes it.
        SpreadsheetPanelWithMenu.addUndoableEdit(view);
        view.setNumber(0, 0, 99);
        menus.editUndo.doClick(0);
        assertEquals(4, view.getNumber(0, 0));
        menus.editRedo.doClick(0);
        assertEquals(99, view.getNumber(0, 0));

        view.setSelection(3, 2, 3, 2);
        menus.formatFreezePanes.doClick(0);
        assertEquals(3, view.getFixedRows());
        assertEquals(2, view.getFixedCols());
        menus.formatFreezePanes.doClick(0);
        assertEquals(0, view.getFixedRows());

        boolean standard = panel.getDesignerPanel().toolbars[DesignerPanel.STANDARD].isVisible();
        menus.viewToolbarsStandard.doClick(0);
        assertEquals(!standard, panel.getDesignerPanel().toolbars[DesignerPanel.STANDARD].isVisible());
        adapter.release();
    }
}
