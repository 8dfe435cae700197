package ui;

import java.awt.Cursor;
import java.awt.Point;

/** A view that things can be dragged onto; its listeners hear each step of the drag. */
public interface DragDropTarget {

    void addDragDropListener(DragDropListener listener);

    void removeDragDropListener(DragDropListener listener);

    /** Hands the step to the target; returns the cursor to show, or null. */
    Cursor processDragDropEvent(DragDropEvent event);

    Point getLocationOnScreen();
}
