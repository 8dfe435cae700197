/*
 * Routes panel UI events by their context. A right-button press in the cell context opens a
 * ContextMenu at the event's coordinates. The custom auto-filter context opens a FilterItemsDialog
 * for the filter behind the combo cell that raised the event. Any Exception thrown while handling
 * is caught and printed instead of reaching the caller.
 */
package com.mirafen;

import filter.AutoFilterActionEvent;
import app.filter.AutoFilterColumn;
import app.filter.AutoFilterComboListener;

import ui.PanelActionHandler;

import ui.UIEvent;

import com.mirafen.dialog.FilterItemsDialog;
import com.mirafen.ss.ComboCell;
import com.mirafen.ss.CopyAction;
import com.mirafen.ss.SelectionListener;

public class ContextMenuActionListener extends PanelActionHandler {
    public ContextMenuActionListener(Panel panel) {
        super(panel);
    }

    /**
     * The cast fails if the held panel is not a View; in actionPerformed that failure lands in the
     * catch.
     */
    private View getPanelView() {
        return (View)m_jPanel;
    }

    /**
     * Respond to selections.
     */
    public void actionPerformed(UIEvent action) {
        UIEvent.EContext context = action.getContext();

        try {
            // Contexts are compared by identity against the CopyAction constants, so only those
            // exact instances match.
            if (context == CopyAction.eContextCells) {
                // Other cell-context actions open no menu and are left unconsumed.
                if (action.isActionRBtnDown()) {
                    ContextMenu menu = new ContextMenu(getPanelView());
                    menu.showPopupMenu(action.getX(),action.getY());
                }

            } else if (context == CopyAction.eContextAutoFilterCustom) {
                int phase = 0;
                if (phase != -1) {
                    if (phase==0) {
                        // The source must be a ComboCell.Controller whose view is a
                        // ComboCell.View. Otherwise the cast throws, and the catch below takes
                        // and prints the exception.
                        SelectionListener listener = ((ComboCell.View)((ComboCell.Controller)action.getSource()).getView()).getListener();
                        // With any other listener type no dialog opens, but the event is still
                        // consumed below.
                        if (listener instanceof AutoFilterComboListener) {
                            AutoFilterColumn filter = ((AutoFilterComboListener)listener).getFilter();
                            new FilterItemsDialog((View)m_jPanel,filter.getAPI()).show();
                        }
                        action.consume();
                    } else {
                        AutoFilterActionEvent event2 = (AutoFilterActionEvent)action;
                        FilterPopupMenu menu = new FilterPopupMenu(getPanelView(), event2.getFilter());
                        menu.showPopupMenu(action.getX(),action.getY());
                        event2.consume();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
