package com.mirafen.spreadsheet;

import com.mirafen.CellException;
import com.mirafen.mvc.MouseTracker;
import com.mirafen.ss.SSView;

/**
 * In format paint mode, a press on a cell starts the target selection, a drag extends it, and
 * the release paints the source's formats onto it.
 */
class FormatPaintTracker extends MouseTracker
{
    private final CellAddress cell = new CellAddress();

    FormatPaintTracker(Controller controller)
    {
        super(controller, (short)0, true);
    }

    /** The cell under the pointer in pane, or false when the pointer is over a header. */
    private boolean cellAt(SSView view, int pane)
    {
        view.pixelsToRC(pane, getX(), getY(), cell);
        return cell.getRow() >= 0 && cell.getCol() >= 0;
    }

    public boolean hit()
    {
        Controller controller = (Controller)this.controller;
        if (!controller.isFormatPaintMode())
            return false;
        SSView view = (SSView)getView();
        int pane = view.getPane(getX(), getY());
        return pane >= 0 && cellAt(view, pane);
    }

    public boolean down()
    {
        ((Controller)controller).moveSelectionTo(cell.getRow(), cell.getCol(), false, false, false);
        return true;
    }

    public boolean move()
    {
        SSView view = (SSView)getView();
        int pane = view.getPane(getX(), getY());
        if (pane >= 0 && cellAt(view, pane))
            ((Controller)controller).extendSelectionTo(cell.getRow(), cell.getCol(), false);
        return true;
    }

    public boolean up()
    {
        try
        {
            ((Controller)controller).applyFormatPaint(true);
        }
        catch (com.mirafen.util.AbortException e)
        {
            // applyFormatPaint has already told the user why it stopped.
        }
        catch (CellException e)
        {
            getView().showError(e);
        }
        return true;
    }
}
