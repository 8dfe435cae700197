package chart;

import app.chart.ChartView;
import app.chart.SelectionInfo;
import com.mirafen.mvc.MouseTracker;

import java.awt.Rectangle;

/**
 * The mouser of a chart view that drags the selected part of the chart: pressed on one of the
 * part's sizers it sizes the part, pressed inside it moves it. The part's drag handle gives the
 * feedback while the pointer moves and writes the new place into the model on the release.
 */
public class DropTarget extends MouseTracker
{
    private final ChartView view;
    /** The handle of the part being dragged; null between drags. */
    private SelectionDragHandle handle;
    /** Whether the drag moves the part (true) or sizes it (false). */
    private boolean moveMode;

    /** Registers itself with the controller of the view, after the controller's own mousers. */
    public DropTarget(ChartView view, ChartEditController controller)
    {
        super(controller, (short) 0, true);
        this.view = view;
        controller.addMouser(this);
    }

    @Override
    public ChartView getView()
    {
        return view;
    }

    /** The painter that lays out and draws the chart of the view. */
    public ChartObject getPainter()
    {
        return view.getRenderer();
    }

    public boolean isMoveMode()
    {
        return moveMode;
    }

    /** The pointer is on a sizer of the selected part, or inside it, and the part may be dragged. */
    @Override
    public boolean hit()
    {
        SelectionInfo info = view.getSelectionInfo();
        Selectable part = getDraggablePart(info);
        if (part == null)
            return false;
        short sizer = info.hitSizers(getX(), getY(), false);
        if (sizer != 0)
        {
            moveMode = false;
            setCursor(sizer);
            return true;
        }
        if (part instanceof Rectangle && ((Rectangle) part).contains(getX(), getY()))
        {
            moveMode = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean down()
    {
        if (!hit())
            return false;
        handle = getDraggablePart(view.getSelectionInfo()).createSelectionDraggable(this);
        if (handle == null)
            return false;
        handle.startDrag(getX(), getY());
        return true;
    }

    @Override
    public boolean move()
    {
        if (handle == null)
            return false;
        handle.drag(getX(), getY());
        return true;
    }

    @Override
    public boolean up()
    {
        if (handle == null)
            return false;
        handle.endDrag();
        handle = null;
        return true;
    }

    private static Selectable getDraggablePart(SelectionInfo info)
    {
        Object part = info.getSelectable();
        if (part instanceof Selectable && ((Selectable) part).isSelectionDraggable())
            return (Selectable) part;
        return null;
    }
}
