package chart;

/**
 * A handle of a chart selection that can be dragged: it follows the pointer from the press to the
 * release, and on the release writes the new place of the part into the model.
 */
public interface SelectionDragHandle
{
    void startDrag(int x, int y);

    void drag(int x, int y);

    void endDrag();
}
