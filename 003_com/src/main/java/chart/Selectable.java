package chart;

/**
 * A chart element that can be selected. A part that the user may move or size gives a drag
 * handle for it; the others are not dragged.
 */
public interface Selectable
{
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
