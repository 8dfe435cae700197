package chart;

import com.mirafen.paint.RectRegion;

/**
 * A chart element that can be selected: its selection type, the model object it stands for, its
 * tip, the handles drawn around it, the indexes that the API selects it by, and what deleting it
 * removes. A part that the user may move or size gives a drag handle for it; the others are not
 * dragged.
 */
public interface Selectable
{
    short getSelectedType();

    Object getSelectedItem();

    String getSelectedTip();

    /** Whether the handles of the selected part are drawn. */
    boolean isSelectionPaintable();

    /** Deletes what the selected part stands for. */
    void delete();

    /** The handles of the selected part. */
    void getSelectionRgn(RectRegion region);

    /** The indexes (point, series) that the API selection of the part carries. */
    void getAPISelectionParams(int[] params);

    /** Whether the user may drag the selected part. */
    default boolean isSelectionDraggable()
    {
        return false;
    }

    /** The handle that drags the selected part for that drop target; null when it isn't dragged. */
    default SelectionDragHandle createSelectionDraggable(DropTarget target)
    {
        return null;
    }
}
