package ui;

import java.awt.Cursor;
import java.util.EventListener;

/** Hears the drag and drop steps over a view, and tells the cursor to show for them. */
public interface DragDropListener extends EventListener {

    /** @return the cursor to show, or null to leave the choice to the next listener */
    Cursor dragDropEvent(DragDropEvent event);
}
