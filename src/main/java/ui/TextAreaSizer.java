package ui;

import com.mirafen.paint.Bounds;

/**
 * Places an in-cell text area that sizes itself: the area asks it when its text needs another
 * size (the sheet's controller is one).
 */
public interface TextAreaSizer {

    /**
     * @param bounds the rectangle the area wants, in the view's coordinates
     * @return true when the area is to take the rectangle, false when nothing changes
     */
    boolean sizeTextArea(Bounds bounds);
}
