/*
 * Tracks a mouse drag of the fill handle at the bottom-right corner of a single selected area, and
 * fills when the button is released. hit() decides whether a press lands on the handle and records
 * the area in fillArea and its corner in FILL_HANDLE. down() snapshots the selection and picks the
 * row and column step. move() extends the selection by whole steps in one direction only. up()
 * copies between the added strip and the original area and, when allowed, continues series. move()
 * and up() read FILL_HANDLE and fillArea as hit() left them.
 */
package com.mirafen.ss;

import com.mirafen.CellException;
import com.mirafen.ModifyActionEvent;
import com.mirafen.mvc.MouseTracker;
import com.mirafen.paint.ItemIndex;
import com.mirafen.paint.RegionRect;
import com.mirafen.spreadsheet.CellAddress;
import com.mirafen.spreadsheet.Controller;
import com.mirafen.spreadsheet.RangeSource;

class FillHandleTracker  extends MouseTracker
    implements RangeSource
{

    /**
     * Bottom-right cell of the selected area, set by hit(); move() never lets the drag reach above
     * or left of it.
     */
    CellAddress FILL_HANDLE;
    /**
     * Column step of the drag: 1, or the selection's column count when a merged cell lies inside
     * the selection.
     */
    int autoFill;
    /**
     * Row step of the drag, chosen the same way as the column step.
     */
    int rowStep;
    /**
     * Pane under the pointer at press time; move() uses it for cell offsets unless panes are
     * frozen.
     */
    int bottom;
    /**
     * Copy of the selected area at hit time; up() subtracts it from the final selection to find
     * the strip the drag added.
     */
    TArea fillArea;
    /**
     * Clone taken in down(); move() measures its steps from this area's top-left corner, so the
     * live selection growing during the drag does not shift the step grid.
     */
    Selection selection;

    FillHandleTracker(Controller owner)
    {
        super(owner, (short)28, true);
        FILL_HANDLE = new CellAddress();
        fillArea = new TArea();
    }

    public boolean down()
    {
        SSView view = (SSView)controller.getView();
        view.setAutoScrollPane(bottom = view.getPane(getX(), getY()));
        selection = view.getSelection().clone(view.getSheetViewInfo());
        autoFill = 1;
        rowStep = 1;
        Sheet sheet = view.getSheet();
        TAreaConst selectionArea = selection.getAreaConst(0);
        int r1 = selectionArea.getRow1();
        int c1 = selectionArea.getCol1();
        int r2 = selectionArea.getRow2();
        int c2 = selectionArea.getCol2();
        ItemIndex.Iterator i = sheet.getMergedCellsIterator(r1, c1, r2, c2);
        do
        {
            if(!i.next())
                break;
            AreaAnchor mergeRange = (AreaAnchor)i.get();
            // a merged cell inside the selection makes the fill step the size of the selection
            if(selectionArea.contains(mergeRange))
            {
                rowStep = selectionArea.getNrRows();
                autoFill = selectionArea.getNrCols();
                break;
            }
        } while(true);
        // The iterator is released on both the break paths out of the loop.
        i.release();
        return true;
    }

    public boolean hit()
    {
        Controller controller = (Controller)this.controller;
        SSView view = (SSView)getView();
        boolean changed = false;
        Selection selection = view.getSelection();
        RegionRect rect = new RegionRect();
        // No handle is offered when filling is not allowed, the selection is not showable, fill is
        // suppressed, a cell is being edited, or the selection has more than one area.
        if(!view.getSheetViewInfo().isAllowFillRange() || !selection.isShowableSelection() || SSView.isFillSuppressed() || controller.isEditing() || selection.getAreaCount() != 1)
            return false;
        fillArea.copy(selection.getAreaConst(0));
        int paneType = view.getPane(getX(), getY());
        // The area's rectangle must be visible in the pane under the pointer, otherwise there is
        // no handle to hit.
        if(!view.getPainter(paneType, 127).calcRectIfInside(fillArea.getRow1(), fillArea.getCol1(), fillArea.getRow2(), fillArea.getCol2(), rect, true, true))
            return false;
        // Shrinks rect to a small square around the bottom-right corner, from one unit before it
        // to five past it; right 100 and bottom 40 give x 99 to 105 and y 39 to 45.
        rect.left = rect.right - 1;
        rect.right += 5;
        rect.top = rect.bottom - 1;
        rect.bottom += 5;
        if(changed = rect.ptInRect(getX(), getY()))
        {
            FILL_HANDLE.set(fillArea.getRow2(), fillArea.getCol2());
            selection.setSelection(fillArea.getRow1(), fillArea.getCol1(), fillArea.getRow2(), fillArea.getCol2(), selection.getActiveRow(), selection.getActiveCol(), selection.getActiveAnchorRow(), selection.getActiveAnchorCol());
        }
        return changed;
    }

    public boolean move()
    {
        // A click without a drag changes nothing and reports false.
        if(!isClick())
        {
            SSView view = (SSView)getView();
            Selection selection = view.getSelection();
            CellAddress cell = selection.activeCell.cloneTCell();
            int x = getX();
            int y = getY();
            // With frozen panes the offset is taken in the pane under the pointer now; otherwise
            // it is taken in the pane recorded by down().
            int paneType = view.getSheetViewInfo().isFrozenPanes() ? view.getPane(x, y, true) : bottom;
            view.getPainter(paneType, 127).applyCellOffset(getX(), getY(), cell, scrollY, scrollX);
            int curRow = cell.getRow();
            int curCol = cell.getCol();
            // Clamps the pointer cell so the drag never goes above or left of the handle.
            if(curCol < FILL_HANDLE.getCol())
                curCol = FILL_HANDLE.getCol();
            if(curRow < FILL_HANDLE.getRow())
                curRow = FILL_HANDLE.getRow();
            // The larger distance from the handle wins, and ties extend to the right. Handle at
            // row 5, col 3 with the pointer at row 9, col 4: the column distance 1 is less than
            // the row distance 4, so the drag goes down to row 9 in column 3.
            if(curCol - FILL_HANDLE.getCol() < curRow - FILL_HANDLE.getRow())
                curCol = FILL_HANDLE.getCol();
            else
                curRow = FILL_HANDLE.getRow();
            TAreaConst currentArea = this.selection.getAreaConst(0);
            // Rounds up to the end of a whole step. With area row1 2 and rowStep 3, curRow 6 gives
            // 2 + ((6 - 2 + 3) / 3) * 3 - 1 = 7, so rows 2 to 7 are two full steps. A step of 1
            // leaves curRow unchanged.
            curRow = currentArea.getRow1() + ((curRow - currentArea.getRow1() + rowStep) / rowStep) * rowStep - 1;
            curCol = currentArea.getCol1() + ((curCol - currentArea.getCol1() + autoFill) / autoFill) * autoFill - 1;
            Controller controller = (Controller)this.controller;
            controller.extendSelectionToPane(curRow, curCol, paneType);
            return true;
        } else
        {
            return false;
        }
    }

    public boolean up()
    {
        Controller controller = (Controller)this.controller;
        SSView view = controller.getSSView();
        view.clearAutoScrollPane();
        Selection selection = view.getSelection();
        TAreaConst area = selection.getAreaConst(0);
        // The strip the drag added; it is empty when the drag ended inside the original area, and
        // then nothing is done and false is returned.
        TArea newRanges[] = area.subtract(fillArea);
        Sheet sheet = view.getSheet();
        Book book = view.getBook();
        if(newRanges.length != 0)
        {
            try
            {
                Action action = controller.getAction();
                // Both areas are checked before any change, so a locked cell ends in the catch
                // below with nothing copied.
                action.checkLocked(fillArea, (short)47);
                action.checkLocked(newRanges[0], (short)47);
                TArea sourceRange = newRanges[0];
                TArea targetRange = fillArea;
                int sheetIndex = sheet.sheetIndex;
                // When the start notification returns true the fill is skipped entirely, but the
                // drag still counts as handled.
                if(book.notifyStartRichModified(ModifyActionEvent.ModifyAction.FILL_HANDLE, sheetIndex, sourceRange.getRow1(), sourceRange.getCol1(), sourceRange.getRow2(), sourceRange.getCol2(), sheetIndex, targetRange.getRow1(), targetRange.getCol1(), targetRange.getRow2(), targetRange.getCol2()))
                {
                    return true;
                }
                // The undo edit is recorded before the copy, so it captures the sheet as it was.
                if(controller.wantsUndoableEdit())
                    controller.fireUndoableEdit(UndoableEdit.getSheetEdit(view, "Fill Range"));
                action.copyRangeInFilter(sourceRange, fillArea, view.getSheet(), (short)0, false, (short)7);
                book.notifyEndRichModified(ModifyActionEvent.ModifyAction.FILL_HANDLE, sheetIndex, sourceRange.getRow1(), sourceRange.getCol1(), sourceRange.getRow2(), sourceRange.getCol2(), sheetIndex, targetRange.getRow1(), targetRange.getCol1(), targetRange.getRow2(), targetRange.getCol2());
                // Auto fill runs only when it is allowed: each row of the source continues its own
                // series across, each column its own down; otherwise only the plain copy is done.
                if(view.getSheetViewInfo().isAllowAutoFill())
                    if(fillArea.getRow2() == newRanges[0].getRow2())
                        for(int row = newRanges[0].getRow1(); row <= newRanges[0].getRow2(); row++)
                            fillSeries(action, row, newRanges[0].getCol1() - 1, 0, newRanges[0].getNrCols(), 0, newRanges[0].getCol1() - 1, fillArea.getNrCols());
                    else
                    if(fillArea.getCol2() == newRanges[0].getCol2())
                        for(int col = newRanges[0].getCol1(); col <= newRanges[0].getCol2(); col++)
                            fillSeries(action, newRanges[0].getRow1() - 1, col, newRanges[0].getNrRows(), 0, newRanges[0].getRow1() - 1, 0, fillArea.getNrRows());
            }
            catch(CellException e)
            {
                // Error 1 is dropped silently, and any other CellException is shown to the user;
                // in both cases the drag counts as handled.
                if(e.getError() != 1)
                    view.showError(e);
            }
            return true;
        }
        return false;
    }

    /** One row or column's series fill; one that follows no series (error 1) keeps its copies. */
    private static void fillSeries(Action action, int row, int col, int rows, int cols, int rowAdd, int colAdd, int count) throws CellException
    {
        try
        {
            action.autoFill(row, col, rows, cols, rowAdd, colAdd, count);
        }
        catch(CellException e)
        {
            // Any other error propagates to up(), which shows it.
            if(e.getError() != 1)
                throw e;
        }
    }
}
