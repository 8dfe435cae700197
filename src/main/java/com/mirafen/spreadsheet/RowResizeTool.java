/*
 * Lets the mouse drag or double-click the boundary below a row header to change row heights. hit()
 * finds the boundary under the pointer and records the row, its bottom edge, its height and the
 * pointer's offset from that edge. down, move and up then draw and shift an inverted guide line;
 * on release the dragged height is converted to twips and applied either to that row alone or to
 * every whole-row selection area. dblClk auto-fits heights instead. The fields set by hit() are
 * shared state the later calls rely on, so hit must succeed first.
 */
package com.mirafen.spreadsheet;

import com.mirafen.ss.UndoableEdit;

import com.mirafen.ss.Action;
import com.mirafen.ss.Selection;
import com.mirafen.ss.AxisList;
import com.mirafen.ss.SheetPainter;

import com.mirafen.ss.SSView;

import com.mirafen.CellException;
import com.mirafen.paint.DeviceContextBase;

/**
 * Control shape for resizing rows with the mouse.
 */
class RowResizeTool extends com.mirafen.ss.PaneHitTarget {

    /**
     * Pixels on either side of a boundary that still count as a hit; hit() narrows this for short
     * rows.
     */
    static private int hitTolerance = 4;
    int row;
    int rowTop;
    int rowBottom;
    int rowHeight;
    /**
     * Pointer's vertical offset from the boundary at hit time, kept so the guide line follows the
     * mouse without jumping onto the pointer.
     */
    int dragDelta;

    public boolean dblClk() {
        SSView view = (SSView) getView();
        try {
            // isRowSelected is true when the row lies in no whole-row selection area; then only
            // that row is auto-fitted, otherwise every whole-row area is. The n >= 0 check skips
            // the header boundary, row -1.
            if (isRowSelected()) {
                int n = row;
                if (n >= 0) {
                    view.setRowHeightAuto(n, 0, n, 32767, true, false);
                }
            }
            else {
                Selection selection = view.getSelection();
                for (int i = 0; i < selection.getAreaCount(); i++) {
                    if (selection.getAreaConst(i).isWholeRows()) {
                        view.setRowHeightAuto(selection.getAreaConst(i).getRow1(), 0, selection.getAreaConst(i).getRow2(), 32767, true, false);
                    }
                }
            }
        }
        catch (CellException e) {
            getView().showError(e);
        }
        return true;
    }

    public boolean down() {
        // Draws the guide at the starting boundary, so each later invert at the same place erases
        // it.
        invert();
        return true;
    }

    public boolean hit() {
        if (controller.isControlDown() && controller.isShiftDown()) {
            return false;
        }

        SSView view = (SSView) getView();
        int mouseX = getX();
        int mouseY = getY();
        AxisList rowList;
        AxisList colList;
        SheetPainter pane;
        // Unless the pointer is already near the top of the rows, the pane is looked up
        // hitTolerance pixels above the pointer, so a boundary just above the pointer is searched
        // in its own pane.
        int paneIndex = view.getPane(mouseX, mouseY <= view.getPainter(3, 127).m_rowList.start + hitTolerance ? mouseY : mouseY - hitTolerance);
        if (paneIndex < 0) {
            return false;
        }
        pane = view.getPainter(paneIndex, 127);
        colList = pane.m_colList;
        if (controller.isEditing()) return false;
        // completely out of range
        if (mouseX < colList.start || mouseX > colList.end) return false;
        rowList = pane.m_rowList;
        // Index -1 tests the header's bottom edge, with the header's full height, before each
        // visible row's bottom edge.
        for (int i = -1; i < rowList.count; i++) {
            if (i == -1) {
                row = -1;
                rowBottom = rowList.end;
                rowTop = rowBottom;
                rowHeight = rowList.end - rowList.start;
            }
            else {
                row = rowList.items[i].index;
                rowBottom = rowList.items[i].end;
                // rowTop starts at the boundary and later tracks the dragged guide, while
                // rowBottom keeps the original edge.
                rowTop = rowBottom;
                rowHeight = rowList.items[i].getSize();
            }

            dragDelta = mouseY - rowTop;
            int lower = -hitTolerance;
            int upper = hitTolerance;
            // The window is limited to just under half of this row's height above and half of the
            // next row's height below. Example: height 6 gives m = -2, so lower is -2, not -4; a
            // next row of 4 gives n = 1. The last row keeps the full tolerance below.
            int m = -(rowHeight / 2 - 1);
            int n = (i != rowList.count - 1) ? rowList.items[i + 1].getSize() / 2 - 1 : upper;
            if (m > lower) {
                lower = m;
            }
            if (n < upper) {
                upper = n;
            }
            if (dragDelta < lower || dragDelta > upper) {
                continue;
            }

            // below the boundary, move on to the hidden rows that follow
            while (dragDelta > 0 && row < rowList.getMaxIndex() && row >= rowList.minIndex && !rowList.isVisible(row + 1)) {
                row++;
                rowHeight = 0;
            }
            return true;
        }
        return false;
    }

    public void invert() {
        if (getView().getAdapter().isInvertOnDrag()) {
            DeviceContextBase dc = getView().getAdapter().getDC();
            // Inverts a one-pixel line at rowTop; inverting twice at one place restores the
            // screen.
            dc.patInvert(0, rowTop, 32000, 1);
            getView().getAdapter().release(dc);
        }
    }

    /** The blit carried the guide line and the row's bottom edge by dy. */
    @Override
    public void offsetInvert(int dx, int dy) {
        rowTop += dy;
        rowBottom += dy;
    }

    public boolean move() {
        // Nothing happens on a plain click or when the pointer hasn't moved. Without inverting
        // support, each move commits at once through up().
        if (!isClick() && getY() != rowTop + dragDelta) {
            invert();
            rowTop = getY() - dragDelta;
            invert();
            if (getView().getAdapter().isInvertOnDrag() == false) {
                up();
            }
        }
        return true;
    }

    public boolean up() {
        invert();
        Controller controller = this.controller;
        SSView view = controller.view;
        int resolution = view.getPainter(view.getActivePane(), 127).getDpi();
        // convert pixels to twips (1440 per inch)
        int miniTwips = rowHeight + (rowTop - rowBottom);
        miniTwips = (miniTwips * 1440 + resolution / 2) / resolution;
        if (miniTwips > 28800) {
            miniTwips = 28800;
        }
        if (miniTwips < 0) {
            miniTwips = 0;
        }
        Selection selection = view.getSelection();

        Action action = controller.getAction();

        // Row -1 is the header boundary, so the header height changes instead.
        if (row != -1) {
            boolean rowSelected = true;
            // Same test as isRowSelected: rowSelected ends true only when the row is in no
            // whole-row area.
            for (int i = 0; i < selection.getAreaCount(); i++) {
                if (selection.getAreaConst(i).isWholeRows()) {
                    int row1 = selection.getAreaConst(i).getRow1();
                    int row2 = selection.getAreaConst(i).getRow2();
                    if (row1 <= row && row2 >= row) {
                        rowSelected = false;
                        break;
                    }
                }
            }

            try {
                if (controller.wantsUndoableEdit()) {
                    // The undo edit is recorded before any height changes.
                    controller.fireUndoableEdit(UndoableEdit.getRegionEdit(view, 1073741917));
                }

                if (rowSelected) {
                    action.setRowHeight(row, row, miniTwips, false, false);
                }
                else {
                    for (int i = 0; i < selection.getAreaCount(); i++) {
                        if (selection.getAreaConst(i).isWholeRows()) {
                            action.setRowHeight(selection.getAreaConst(i).getRow1(), selection.getAreaConst(i).getRow2(), miniTwips, false, false);
                        }
                    }
                }
            }
            catch (CellException e) {
                getView().showError(e);
                // The error is shown and the gesture still reports handled.
                return true;
            }
        }
        else {
            action.setHeaderHeight(miniTwips);
        }

        return true;
    }

    RowResizeTool(Controller controller) {
        super(controller, (short) 24, false);
    }

    /**
     * Returns true when the row lies in no whole-row selection area, including an empty selection.
     */
    boolean isRowSelected() {
        boolean rowSelected = true;
        Selection selection = ((SSView) getView()).getSelection();
        for (int i = 0; i < selection.getAreaCount(); i++) {
            if (selection.getAreaConst(i).isWholeRows()) {
                int row1 = selection.getAreaConst(i).getRow1();
                int row2 = selection.getAreaConst(i).getRow2();
                if (row1 <= row && row2 >= row) {
                    rowSelected = false;
                    break;
                }
            }
        }
        return rowSelected;
    }
}
