package com.mirafen.drawing;

import com.mirafen.mvc.Mouser;
import com.mirafen.paint.IntPoint;
import com.mirafen.paint.IntRect;
import com.mirafen.util.ShapeException;

/**
 * The mouse tool that selects the shape under the mouse and drags the selected shapes: the
 * frames of the shapes follow the mouse while it moves, and on mouse up the shapes are placed
 * where it stopped.
 */
public class ShapeTracker extends Mouser
{
    final DrawingController drawingController;

    /** The view under the mouse at the last hit test. */
    protected ShapeView target;

    protected final IntPoint from = new IntPoint();

    protected final IntPoint to = new IntPoint();

    private boolean moved;

    ShapeTracker(DrawingController controller, short cursor, boolean autoRepeat)
    {
        super(controller, cursor, autoRepeat);
        this.drawingController = controller;
    }

    /** A shape of the active pane lies under the mouse, and no drawing mode is on. */
    @Override
    public boolean hit()
    {
        if (drawingController.getDrawingModeType() >= 0)
            return false;
        DrawingView dv = drawingController.getDrawingView();
        target = dv.hitShapeView(dv.clientView.getActivePane(), getX(), getY());
        return target != null;
    }

    @Override
    public boolean down()
    {
        if (!hit() || !drawingController.userClick(target))
            return false;
        from.set(getX(), getY());
        to.set(getX(), getY());
        moved = false;
        return true;
    }

    @Override
    public boolean move()
    {
        int x = getX();
        int y = getY();
        if (restrictMovement()) {
            if (Math.abs(x - from.x) > Math.abs(y - from.y))
                y = from.y;
            else
                x = from.x;
        }
        PaintContext dc = (PaintContext) drawingController.getDrawingView().getDC();
        try {
            if (moved)
                invert(dc, from, to);
            to.set(x, y);
            invert(dc, from, to);
        } finally {
            drawingController.getDrawingView().release(dc);
        }
        moved = true;
        return true;
    }

    @Override
    public boolean up()
    {
        if (!moved)
            return true;
        PaintContext dc = (PaintContext) drawingController.getDrawingView().getDC();
        try {
            invert(dc, from, to);
        } finally {
            drawingController.getDrawingView().release(dc);
        }
        try {
            finishPlacement();
        } catch (com.mirafen.CellException e) {
            return false;
        }
        return true;
    }

    /** Shift keeps a drag horizontal or vertical. */
    protected boolean restrictMovement()
    {
        return controller.getAdapter().isShiftDown();
    }

    /** Draws (or, drawn again, wipes) the frames of the selected shapes moved by to - from. */
    protected void invert(PaintContext context, IntPoint from, IntPoint to)
    {
        DrawingView dv = drawingController.getDrawingView();
        SelectionManager sm = dv.getSelection();
        IntRect r = new IntRect();
        for (int i = 0; i < sm.getSelectionCount(); i++) {
            ShapeView v = dv.findShapeView(sm.getSelection(i));
            if (v == null)
                continue;
            v.getBoundsInto(r);
            context.setPen(1, 1, 4);
            context.setXORMode();
            context.frameRect(r.left + to.x - from.x, r.top + to.y - from.y, r.getWidth(), r.getHeight());
            context.setPaintMode();
        }
    }

    /**
     * Moves every selected top-level shape by the drag: its new pixel rectangle becomes its
     * client anchor.
     */
    protected void finishPlacement() throws com.mirafen.CellException
    {
        DrawingView dv = drawingController.getDrawingView();
        SelectionManager sm = dv.getSelection();
        int dx = to.x - from.x;
        int dy = to.y - from.y;
        if (dx == 0 && dy == 0)
            return;
        UndoEdit edit = drawingController.wantsUndoableEdit() ? UndoEdit.getPropertiesEdit(dv, 0) : null;
        ViewPane pane = dv.getPane(dv.clientView.getActivePane());
        for (int i = 0; i < sm.getSelectionCount(); i++) {
            ShapeImpl shape = sm.getSelection(i);
            ShapeView v = dv.findShapeView(shape);
            if (v == null || !shape.isTopLevel())
                continue;
            IntRect rc = v.getRC();
            shape.setClientAnchor(pane.getClientPainter().getClientAnchor(null,
                    rc.left + dx, rc.top + dy, rc.right + dx, rc.bottom + dy));
            v.invalidateView();
        }
        drawingController.fireUndoableEdit(edit);
    }
}
