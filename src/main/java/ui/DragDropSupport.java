package ui;

import java.awt.Cursor;
import java.util.Vector;

/** The drag and drop listeners of a target, asked in the order they were added. */
public class DragDropSupport {

    private final Vector<DragDropListener> listeners = new Vector<DragDropListener>();

    public void add(DragDropListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void remove(DragDropListener listener) {
        listeners.remove(listener);
    }

    /** The cursor of the first listener that gives one; null when none does. */
    public Cursor fireEvent(DragDropEvent event) {
        Object[] all = listeners.toArray();
        for (int i = 0; i < all.length; i++) {
            Cursor cursor = ((DragDropListener) all[i]).dragDropEvent(event);
            if (cursor != null) {
                return cursor;
            }
        }
        return null;
    }
}
