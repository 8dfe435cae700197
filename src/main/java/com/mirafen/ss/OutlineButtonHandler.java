/*
 * Turns a mouse press in the outline margins, above or left of the sheet grid, into outline
 * changes. hit decides whether a press lands in a margin. down then finds the pane and painter,
 * maps the point to a cell and an outline level, and either toggles one group's collapse state or
 * applies that level to every row or column. Each change ends by invalidating the sheet so the
 * panes repaint.
 */
package com.mirafen.ss;

import com.mirafen.spreadsheet.Controller;

import com.mirafen.mvc.MouseTracker;
import com.mirafen.util.ShapeException;

/**
 * Handles clicks on the row and column outline buttons.
 */
class OutlineButtonHandler extends MouseTracker
{
    /**
     * Reused for every press and reset to -1,-1 before each hit test, so a coordinate left at -1
     * means no row or column was hit, which selects the whole-level branch.
     */
    CellOffset hitInfo = new CellOffset();

    @Override
    public boolean down()
    {
        SSView view = (SSView) getView();
        Controller controller = (Controller) view.getController();
        Sheet sheet = view.getSheet();
        try
        {
            // Outline changes are refused on a sheet lacking this permission; the error is shown
            // and true is returned, as on every path of down.
            if ( !sheet.isAllowed(1073741824))
            {
                view.showError(new ShapeException(
                    ShapeException.eSheetIsProtected));
                return true;
            }
            // A press during cell editing is consumed without touching outlines.
            if (controller.isEditing())
                return true;
            view.requestFocus();
            view.getSelection();
            int x = getX();
            int y = getY();
            int nPane = view.getPane( x, y);
            SheetPainter painter = view.getPainter( nPane, 
                127);
            hitInfo.set(-1, -1);
            painter.applyCellOffset(x, y, hitInfo, false, false);
            // The area right of the row headers and above the column grid is the column outline
            // band; the mirrored test below handles the row band.
            if (x >= painter.m_colList.gridStart && y < painter.m_rowList.gridStart)
            {
                // Each level button is 13 pixels after a 2-pixel inset from outlineStart, so y =
                // outlineStart + 30 gives (30 - 2) / 13 = 2.
                int level = (painter.m_colList == null ? 0 : y - painter.m_rowList.outlineStart - 
                    2) / 13;
                if (hitInfo.col >= 0)
                {
                    short currentCollapse = sheet.m_colInfo.getCollapseState( hitInfo.col);
                    // Only a press on the button at the column's own outline level, with a nonzero
                    // collapse state, toggles that group; the flag passed to toggleOutline is
                    // whether the state equals 1.
                    if (level == sheet.getColOutlineLevel( hitInfo.col)
                        && currentCollapse != 0)
                    {
                        int firstHiddenColumn = sheet.m_colInfo.toggleOutline( 
                            hitInfo.col, currentCollapse == 1);
                        // repaint after toggling the group
                        sheet.invalidateAll( 
                            false, true);
                        // scroll the other visible panes to the toggled columns
                        if (currentCollapse == 2)
                        {
                            // After a toggle from state 2, each of the four panes that is visible
                            // is scrolled first to the column toggleOutline returned and then to
                            // the clicked column. The painter is fetched inside a
                            // beginPainting/endPainting pair, and the second scroll runs only if
                            // painting can begin again.
                            for (int pane = 0; pane < 4; pane++)
                            {
                                if (view.isVisiblePane( pane))
                                {
                                    if (view.beginPainting( pane, null, 
                                        127))
                                    {
                                        SheetPainter p2 = view
                                            .getPainter(pane, 127);
                                        view.endPainting(pane);
                                        p2.m_colList.scrollTo( 
                                            firstHiddenColumn);
                                        if (view.beginPainting( pane, null, 
                                            127))
                                        {
                                            view.endPainting(pane);
                                            p2.m_colList.scrollTo( 
                                                hitInfo.col);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // apply the clicked outline level to all columns
                    sheet.m_colInfo.showOutlineLevel( level);
                    sheet.invalidateAll( false, true);
                }
            }
            else if (y >= painter.m_rowList.gridStart && x < painter.m_colList.gridStart)
            {
                // Row levels use the same 13-pixel buttons, measured along x from the column
                // list's outlineStart.
                int level = ( x - painter.m_colList.outlineStart - 
                    2) / 13;
                if (hitInfo.row >= 0)
                {
                    short currentCollapse = sheet.m_rowInfo.getCollapseState( hitInfo.row);
                    if (level == sheet.getRowOutlineLevel( hitInfo.row)
                        && currentCollapse != 0)
                    {
                        int firstHiddenRow = sheet.m_rowInfo.toggleOutline( 
                            hitInfo.row, currentCollapse == 1);
                        // repaint after toggling the group
                        sheet.invalidateAll( 
                            false, true);
                        // scroll the other visible panes to the toggled rows
                        if (currentCollapse == 2)
                        {
                            for (int pane = 0; pane < 4; pane++)
                            {
                                if (view.isVisiblePane( pane))
                                {
                                    if (view.beginPainting( pane, null, 
                                        127))
                                    {
                                        SheetPainter p2 = view
                                            .getPainter(pane, 127);
                                        view.endPainting(pane);
                                        p2.m_rowList.scrollTo( 
                                            firstHiddenRow);
                                        if (view.beginPainting( pane, null, 
                                            127))
                                        {
                                            view.endPainting(pane);
                                            p2.m_rowList.scrollTo( 
                                                hitInfo.row);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // apply the clicked outline level to all rows
                    sheet.m_rowInfo.showOutlineLevel( level);
                    sheet.invalidateAll( false, true);
                }
            }
        }
        catch (Throwable e)
        {
        }
        // The press is reported as handled on every path, including when an exception was caught
        // and ignored above.
        return true;
    }

    @Override
    public boolean hit()
    {
        SSView view = (SSView) getView();
        int pane = view.getPane( getX(), getY());
        // A press counts only inside a pane and either left of the column grid start or above the
        // row grid start, so presses on the cells themselves are not taken.
        return pane >= 0
            && (getX() < view.getPainter(pane, 127).m_colList.gridStart
                || getY() < view.getPainter(pane, 127).m_rowList.gridStart);
    }

    OutlineButtonHandler(Controller controller)
    {
        super(controller, (short) 0, false);
    }
}
