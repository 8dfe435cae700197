package com.mirafen.spreadsheet;

import com.mirafen.GRObject;
import com.mirafen.ss.ComboCell;
import com.mirafen.ss.ListSelectionAdjuster;
import com.mirafen.ss.SelectionListener;
import com.mirafen.util.ObjectBase;

/*
 * Handles a dropdown list box or validated combo box found in a cell.
 */
public class ComboPopupListener extends ObjectBase implements SelectionListener {
    private final ComboCell.View view;

    private ListSelectionAdjuster popup;

    public ComboPopupListener(ComboCell.View view) {
        this.view = view;
        popup = null;
    }

    /**
     * Returns the cell view from which this popup was launched.
     */
    public ComboCell.View getView() {
        return view;
    }

    /**
     * Returns true if launching a popup. Derived classes may override to cancel
     * opening the popup in some circumstances.
     */
    protected boolean canShowPopup() {
        return true;
    }

    /** Closed popup. */
    public void onCancel() {
        popup = null;
    }

    /*
     * Notifies the controller that the combo box was clicked.
     */
    public void onSelection() {
        com.mirafen.mvc.Controller controller = view.m_fcv.getAdapter()
                .getClient().getController();
        // Only a Controller is notified. Any other controller type ignores the click.
        if (controller instanceof Controller) {
            ((Controller) controller).notifyObjClicked(new GRObject(view.m_comboBox));
        }
    }

    /*
     * Opens the combo box popup unless it is already open.
     */
    public void onShow(int x, int y) {
        // A non-null popup means one is already open. onCancel clears it so the next onShow can
        // open another.
        if (popup == null) {
            // When the popup is refused, the view's own onCancel runs instead.
            if (canShowPopup()) {
                view.m_bDown = true;
                view.invalidate();

                popup = view.m_fcv.getClientAdapter().createComboBoxPopup(view);
            } else
                view.onCancel();
        }
    }
}
