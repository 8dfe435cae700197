package chart;

import com.mirafen.mvc.MouseTracker;

/**
 * Finds where a dragged chart element may be dropped.
 */
interface DropTargetPicker
{
    /** Whether a drop target was found for the drag; the trackers describe it. */
    boolean pickDropTarget(MouseTracker[] dropInfo);
}
