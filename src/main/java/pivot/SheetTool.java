package pivot;

import com.mirafen.mvc.Locatable;
import com.mirafen.mvc.MouseTracker;
import com.mirafen.ss.CellPositionCache;
import com.mirafen.ss.SSView;

import ui.UIEvent;

/**
 * A mouse tool of a pivot range: it knows the cell under the pointer, with the offset into the
 * cell as the fraction of its row and column, and reports its actions in its UI context.
 */
abstract class SheetTool extends MouseTracker implements Locatable
{
    protected final GridContext context;

    /** The cell under the pointer. */
    protected final CellPositionCache position;

    protected final UIEvent.EContext actionContext;

    SheetTool(GridContext context, short cursor, UIEvent.EContext actionContext)
    {
        super(context.getGrid(), cursor, false);
        this.context = context;
        this.actionContext = actionContext;
        this.position = new CellPositionCache(this, context.getGrid());
    }

    /** True when the pointer is over a cell of a pane. */
    protected boolean isInCell()
    {
        return position.getRow() >= 0 && position.getCol() >= 0;
    }

    /** True when the tool can act: the pointer is over a cell. */
    protected boolean isActive()
    {
        return isInCell();
    }

    protected boolean isControlDown()
    {
        return owner.isControlDown();
    }

    protected SSView getSSView()
    {
        return context.getView();
    }

    /**
     * The press has changed the pivot selection: the view shows the new selection.
     */
    @Override
    public boolean down()
    {
        getSSView().invalidateSelection();
        return true;
    }
}
