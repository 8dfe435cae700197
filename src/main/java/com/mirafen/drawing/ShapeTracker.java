package com.mirafen.drawing;

import com.mirafen.mvc.Mouser;
import com.mirafen.paint.IntPoint;
import com.mirafen.paint.IntRect;
import com.mirafen.util.ShapeException;

/**
 * The mouse tool that selects the shape under the mouse and drags the selected shapes, or a sizer
 * handle of a selected shape: the frames of the shapes follow the mouse while it moves, and on
 * mouse up the shapes are placed (or the shape sized) where it stopped.
 */
public class ShapeTracker extends Mouser
{
    final DrawingController drawingController;

    /** The view under the mouse at the last hit test. */
    protected ShapeView target;

    protected final IntPoint from = new IntPoint();

    protected final IntPoint to = new IntPoint();

    private boolean moved;

    /** The sizer handle (1 to 8, clockwise from the top centre) that the drag took; 0 for a move. */
    private short sizer;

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
        SelectionManager sm = dv.getSelection();
        for (int i = 0; i < sm.getSelectionCount(); i++) {
            target = dv.findShapeView(sm.getSelection(i));
            sizer = target != null && sm.getSelection(i).isTopLevel() ? target.hitSizers(getX(), getY()) : 0;
            if (sizer > 0 && sizer < 9)
                return true;
        }
        sizer = 0;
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
            if (sizer != 0 && v != target)
                continue;
            placed(v.getBoundsInto(r), to.x - from.x, to.y - from.y);
            context.setPen(1, 1, 4);
            context.setXORMode();
            context.frameRect(r.left, r.top, r.getWidth(), r.getHeight());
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
        try {
            for (int i = 0; i < sm.getSelectionCount(); i++) {
                ShapeImpl shape = sm.getSelection(i);
                ShapeView v = dv.findShapeView(shape);
                if (v == null || !shape.isTopLevel() || sizer != 0 && v != target)
                    continue;
                IntRect rc = placed(new IntRect(v.getRC()), dx, dy);
                shape.setClientAnchor(pane.getClientPainter().getClientAnchor(null,
                        rc.left, rc.top, rc.right, rc.bottom));
                v.invalidateView();
            }
        } finally {
            drawingController.fireUndoableEdit(edit);
        }
    }

    /** The rectangle r moved by dx, dy, or with the edges of the sizer moved, put in order. */
    private IntRect placed(IntRect r, int dx, int dy)
    {
        if (sizer == 0) {
            r.set(r.left + dx, r.top + dy, r.right + dx, r.bottom + dy);
            return r;
        }
        int left = r.left + (sizer >= 6 ? dx : 0);
        int right = r.right + (sizer >= 2 && sizer <= 4 ? dx : 0);
        int top = r.top + (sizer == 8 || sizer <= 2 ? dy : 0);
        int bottom = r.bottom + (sizer >= 4 && sizer <= 6 ? dy : 0);
        r.set(Math.min(left, right), Math.min(top, bottom), Math.max(left, right), Math.max(top, bottom));
        return r;
    }
}
