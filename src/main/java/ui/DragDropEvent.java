package ui;

import java.awt.event.MouseEvent;

/**
 * A step of a drag and drop over a view: the drop itself (1), a move over the view (2), the
 * entering (3) or leaving (4) of it. The view may reject the drop; the source is what is dragged.
 */
public class DragDropEvent {

    public static final int DROP = 1;
    public static final int DRAG_OVER = 2;
    public static final int DRAG_ENTER = 3;
    public static final int DRAG_EXIT = 4;

    private final int id;
    private final Object source;
    private final DragDropTarget target;
    private final MouseEvent cause;
    private final int x;
    private final int y;
    private boolean rejected;

    /**
     * @param id     DROP, DRAG_OVER, DRAG_ENTER or DRAG_EXIT
     * @param source what is dragged
     * @param target the view it is dragged over
     * @param cause  the mouse event of the drag, or null
     * @param x      the position in the target's coordinates
     * @param y      the position in the target's coordinates
     */
    public DragDropEvent(int id, Object source, DragDropTarget target, MouseEvent cause, int x, int y) {
        this.id = id;
        this.source = source;
        this.target = target;
        this.cause = cause;
        this.x = x;
        this.y = y;
    }

    public int getID() {
        return id;
    }

    public Object getSource() {
        return source;
    }

    public DragDropTarget getTarget() {
        return target;
    }

    public MouseEvent getCause() {
        return cause;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /** The target refuses the drop; the source keeps what was dragged. */
    public void reject() {
        rejected = true;
    }

    public boolean isRejected() {
        return rejected;
    }
}
