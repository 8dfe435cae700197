package com.mirafen.spreadsheet;

import com.mirafen.mvc.MouseTracker;
import com.mirafen.ss.SSView;

/**
 * Selects cells with the mouse: a press moves the active cell (with shift, extends the
 * selection), a drag extends the selection and scrolls the pane at its edges. While a formula is
 * edited the edit stays open, so the selection becomes the reference that insertReference puts
 * into the formula; any other edit is committed first. A click on a cell's hyperlink follows it.
 */
class ScrollTracker extends MouseTracker
{
    private final CellAddress cell = new CellAddress();

    ScrollTracker(Controller controller)
    {
        super(controller, (short)0, true);
    }

    /** The cell under the pointer, or false when there is none or it is over a header. */
    private boolean cellAtPointer()
    {
        SSView view = (SSView)getView();
        int pane = view.getPane(getX(), getY());
        if (pane < 0)
            return false;
        view.pixelsToRC(pane, getX(), getY(), cell);
        return cell.getRow() >= 0 && cell.getCol() >= 0;
    }

    public boolean hit()
    {
        return cellAtPointer();
    }

    public boolean down()
    {
        Controller controller = (Controller)this.controller;
        boolean formula = controller.currentEdit != null && controller.currentEdit.isFormula();
        if (controller.isEditing() && !formula && !controller.endEdit(true, false))
            return true;
        controller.moveSelectionTo(cell.getRow(), cell.getCol(), controller.isShiftDown(), false, false);
        return true;
    }

    public boolean move()
    {
        if (cellAtPointer())
            ((Controller)controller).extendSelectionTo(cell.getRow(), cell.getCol(), false);
        return true;
    }

    public boolean up()
    {
        SSView view = (SSView)getView();
        if (isClick() && view.isHyperlink(getX(), getY()))
            view.followHyperlink();
        return false;
    }
}
