package com.mirafen.drawing;

import com.mirafen.mvc.Mouser;
import com.mirafen.paint.IntPoint;
import com.mirafen.util.ShapeException;

/**
 * A mouse tool that places a new shape over the rectangle the user drags while the drawing
 * controller is in a drawing mode: the kind of tool answers to one mode type, and adds its shape
 * on mouse up as one undoable edit.
 */
abstract class DrawingTool extends Mouser
{
    final DrawingController drawingController;

    IntPoint startPoint = new IntPoint();

    IntPoint endPoint = new IntPoint();

    int modifiers;

    private boolean dragged;

    DrawingTool(DrawingController dc)
    {
        super(dc, (short) 3, false);
        this.drawingController = dc;
    }

    short getToolType()
    {
        return drawingController.getDrawingModeType();
    }

    short getShapeType()
    {
        return drawingController.getDrawingModeShape();
    }

    /** The mouse is over the drawing client of the active pane. */
    @Override
    public boolean hit()
    {
        DrawingView dv = drawingController.getDrawingView();
        ViewPane pane = dv.getPane(dv.clientView.getActivePane());
        return pane != null && pane.isInDrawingClient(getX(), getY());
    }

    @Override
    public boolean down()
    {
        if (!hit())
            return false;
        startPoint.set(getX(), getY());
        endPoint.set(getX(), getY());
        modifiers = (controller.getAdapter().isShiftDown() ? 1 : 0)
                | (controller.getAdapter().isControlDown() ? 2 : 0);
        dragged = false;
        return true;
    }

    @Override
    public boolean move()
    {
        endPoint.set(getX(), getY());
        dragged = true;
        return true;
    }

    @Override
    public boolean up()
    {
        endPoint.set(getX(), getY());
        if (!dragged || startPoint.equals(endPoint)) {
            // a click without a drag places a shape of a default size
            endPoint.set(startPoint.x + 72, startPoint.y + 48);
        }
        DrawingView dv = drawingController.getDrawingView();
        UndoEdit edit = drawingController.wantsUndoableEdit()
                ? UndoEdit.getInsDelShapeEdit(dv, getUndoResourceID()) : null;
        try {
            addShape(dv, drawingController);
            drawingController.cancelDrawingMode();
            drawingController.fireUndoableEdit(edit);
        } catch (ShapeException e) {
            drawingController.cancelDrawingMode();
            return false;
        }
        return true;
    }

    protected abstract void addShape(DrawingView dv, DrawingController dc) throws ShapeException;

    protected abstract int getUndoResourceID();

    protected abstract boolean isAllowFlip(short tool);
}
