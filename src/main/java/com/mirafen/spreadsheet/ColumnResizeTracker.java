package com.mirafen.spreadsheet;

import com.mirafen.CellException;
import com.mirafen.mvc.MouseTracker;
import com.mirafen.ss.Action;
import com.mirafen.ss.AxisList;
import com.mirafen.ss.SSView;
import com.mirafen.ss.Selection;
import com.mirafen.ss.SheetPainter;

/**
 * Resizes columns with the mouse, as RowResizeTool does rows: a press in the column header near a
 * column's right boundary grabs it, and the release sets the new width in pixels on that column, or on every
 * whole-column area of the selection that holds it. Column -1 is the row header's width.
 */
class ColumnResizeTracker extends MouseTracker
{
    /** Half-width, in pixels, of the band around a boundary that counts as a hit. */
    private static final int hitTolerance = 4;

    int col;

    int colRight;

    int colWidth;

    int dragDelta;

    ColumnResizeTracker(Controller controller)
    {
        super(controller, (short)23, false);
    }

    public boolean hit()
    {
        Controller controller = (Controller)this.controller;
        if (controller.isEditing())
            return false;
        SSView view = (SSView)getView();
        int pane = view.getPane(getX(), getY());
        if (pane < 0)
            return false;
        SheetPainter painter = view.getPainter(pane, 127);
        AxisList rowList = painter.m_rowList;
        AxisList colList = painter.m_colList;
        // Only the column header band, above the pane's first row, grabs a boundary.
        if (getY() < rowList.start || getY() > rowList.end)
            return false;
        for (int i = -1; i < colList.count; i++)
        {
            if (i == -1)
            {
                col = -1;
                colRight = colList.start;
                colWidth = colList.start;
            }
            else
            {
                col = colList.items[i].index;
                colRight = colList.items[i].end;
                colWidth = colList.items[i].getSize();
            }
            dragDelta = getX() - colRight;
            // The band never reaches past half of this column or of the next one.
            int lower = Math.max(-hitTolerance, -(colWidth / 2 - 1));
            int upper = i != colList.count - 1 ? Math.min(hitTolerance, colList.items[i + 1].getSize() / 2 - 1) : hitTolerance;
            if (dragDelta >= lower && dragDelta <= upper)
                return true;
        }
        return false;
    }

    public boolean up()
    {
        Controller controller = (Controller)this.controller;
        SSView view = controller.view;
        int width = Math.max(0, colWidth + (getX() - dragDelta - colRight));
        Action action = controller.getAction();
        if (col == -1)
        {
            action.setHeaderWidth(width);
            return true;
        }
        Selection selection = view.getSelection();
        try
        {
            boolean inArea = false;
            for (int i = 0; i < selection.getAreaCount(); i++)
            {
                if (selection.getAreaConst(i).isWholeCols() && selection.getAreaConst(i).getCol1() <= col
                    && selection.getAreaConst(i).getCol2() >= col)
                {
                    inArea = true;
                    break;
                }
            }
            // pixels to the sheet's unit: twips, or 1/256 characters where the book keeps those
            int dpi = view.getPainter(view.getActivePane(), 127).getDpi();
            width = (width * 1440 + dpi / 2) / dpi;
            if (!view.getSheet().getBook().isColWidthInTwips())
                width = view.getSheet().twipsToCharWidth(width);
            if (!inArea)
                action.setColWidth(col, col, width, true);
            else
            {
                for (int i = 0; i < selection.getAreaCount(); i++)
                {
                    if (selection.getAreaConst(i).isWholeCols())
                        action.setColWidth(selection.getAreaConst(i).getCol1(), selection.getAreaConst(i).getCol2(), width, true);
                }
            }
        }
        catch (CellException e)
        {
            getView().showError(e);
        }
        return true;
    }
}
