package editor;

import com.mirafen.mvc.Controls;
import com.mirafen.paint.Bounds;

/**
 * A text editor placed inside a view (the in-cell editor, a text box's editor): the view moves it
 * with a clip, gives it the focus, and keeps its own data on it.
 */
public interface EditorComponent extends Controls.EditorComponent {

    /** Places the editor and paints only what lies within the clip rectangle. */
    void setBoundsWithClip(int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight);

    void getBounds(Bounds bounds);

    void requestFocus();

    boolean isFocus();

    Object getViewData();

    void setViewData(Object data);

    void destroy();
}
