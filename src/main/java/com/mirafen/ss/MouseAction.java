package com.mirafen.ss;

import com.mirafen.mvc.HitTargetParent;
import com.mirafen.mvc.Locatable;
import com.mirafen.mvc.MouseTracker;
import com.mirafen.mvc.ViewAdapter;

import ui.UIEvent;

/**
 * A mouse tool of the sheet that hands what the user does on a cell to the host as a UI event,
 * such as a double click on a pivot range.
 */
public abstract class MouseAction extends MouseTracker implements Locatable
{
    /** The cell under the pointer. */
    protected final CellPositionCache hitPosition;

    /** The context of the event that fireAction sends. */
    protected UIEvent.EContext actionContext;

    protected MouseAction(com.mirafen.spreadsheet.Controller grid, short cursor, boolean autoRepeat)
    {
        super(grid, cursor, autoRepeat);
        this.hitPosition = new CellPositionCache(this, grid);
    }

    @Override
    public boolean wantDblClk()
    {
        return true;
    }

    /**
     * Sends the action, in actionContext, at the pointer to the host when it wants UI events;
     * true when a listener consumed it, so that the tool does not act on it too.
     */
    protected boolean fireAction(UIEvent.EAction action)
    {
        ViewAdapter adapter = owner.getAdapter();
        if (adapter == null || !adapter.wantsUIEvents())
            return false;
        UIEvent event = new CopyAction(owner, action, actionContext, getX(), getY(),
                new com.mirafen.paint.IntRect(hitPosition.getCol(), hitPosition.getRow(), hitPosition.getCol(), hitPosition.getRow()));
        adapter.fireUIEvent(event);
        return event.isConsumed();
    }
}
