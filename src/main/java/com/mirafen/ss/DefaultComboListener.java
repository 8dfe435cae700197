package com.mirafen.ss;

import com.mirafen.CellException;
import com.mirafen.util.CharBuffer;

/**
 * The listener of a combo box control that no data filter or pivot range claims: its button opens
 * the control's own list, and a chosen item (already set in the list's model) closes it.
 */
public class DefaultComboListener implements PopupSelectionListener {

	private final ComboCell.View view;

	/** The open list; null while it is closed. */
	private ListSelectionAdjuster popup;

	public DefaultComboListener(ComboCell.View view) {
		this.view = view;
	}

	public void onSelection() {
		// A validation list's pick is entered into its cell as if typed there: the cell's rule,
		// undo and recalculation apply, and a refused pick leaves the cell as it was.
		ComboCell.Model model = view.getComboBoxModel();
		if (model.getHandler().getType() == 6 && model.getSelection() > 0) {
			try {
				view.m_fcv.m_ssView.getActiveCellRange().setEntry(new CharBuffer(model.getItemText(model.getSelection(), true)), null);
			} catch (CellException e) {
			}
		}
		// Raises the button, which in turn tells onCancel to forget the list.
		view.onCancel();
	}

	public ListSelectionAdjuster getPopup() {
		return popup;
	}

	public void onCancel() {
		popup = null;
	}

	/** Opens the list once; where the view's factory makes none, the button is raised again. */
	public void onShow(int iCol, int iRow) {
		if (popup != null) {
			return;
		}
		popup = view.m_fcv.getClientAdapter().createComboBoxPopup(view);
		if (popup == null) {
			view.onCancel();
		}
	}
}
