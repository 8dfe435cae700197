package app.filter;

import com.mirafen.CellException;
import com.mirafen.drawing.ShapeBase;
import com.mirafen.spreadsheet.ComboPopupListener;
import com.mirafen.spreadsheet.SheetUndoAction;
import com.mirafen.ss.ComboCell;
import com.mirafen.ss.ListSelectionAdjuster;
import com.mirafen.ss.PopupSelectionListener;
import com.mirafen.util.CharBuffer;

/**
 * The listener of an autofilter drop-down button. It serves both sheet models: a FilterCriteria
 * with its ComboCell view, and an AutoFilterColumn with its ComboCell view (DataFilter).
 */
public class AutoFilterComboListener extends ComboPopupListener implements PopupSelectionListener {

	private final FilterCriteria filter;

	private final AutoFilterColumn column;

	private final ComboCell.View cellView;

	/** The open list of a DataFilter button; null while it is closed. */
	private ListSelectionAdjuster cellPopup;

	public AutoFilterComboListener(FilterCriteria filter, ComboCell.View v) {
		super(v);
		this.filter = filter;
		this.column = null;
		this.cellView = null;
	}

	public AutoFilterComboListener(AutoFilterColumn column, ComboCell.View v) {
		super(null);
		this.filter = null;
		this.column = column;
		this.cellView = v;
	}

	/** The filter column of a DataFilter button; null for a FilterCriteria button. */
	public AutoFilterColumn getFilter() {
		return column;
	}

	public ListSelectionAdjuster getPopup() {
		return cellPopup;
	}

	public void onCancel() {
		if (column == null)
			super.onCancel();
		cellPopup = null;
	}

	/** A DataFilter button opens its list when the sheet allows filtering. */
	public void onShow(int x, int y) {
		if (column == null) {
			super.onShow(x, y);
		} else if (cellPopup != null) {
			return;
		} else if (column.isSortAllowed()) {
			cellPopup = cellView.m_fcv.getClientAdapter().createComboBoxPopup(cellView);
		} else {
			cellView.onCancel();
		}
	}

	/**
	 * A DataFilter button's list holds the show-all item, the column's values, then the blank
	 * item: -1 shows all, a value keeps the rows equal to it, the blank item (and the value that
	 * stands for the blank cells, last of the values) keeps the blank rows.
	 */
	private void onColumnSelection() {
		try {
			int selectedIndex = column.getFilterHandler().getSelectedIndex();
			if (selectedIndex < 0) {
				column.showAll();
			} else if (selectedIndex < column.getNumUniqueValues() - (column.isIncludeBlanks() ? 1 : 0)) {
				CharBuffer val = column.getFilterHandler().getItemText(selectedIndex + 2, false);
				if (val.findChar(0, '*') > -1 || val.findChar(0, '?') > -1) {
					escapeWildcard(val, '~');
				}
				escapeWildcard(val, '*');
				escapeWildcard(val, '?');
				column.setFilter2((short) 2, val.toString());
			} else {
				column.setFilter2((short) 2, null);
			}
		} catch (CellException ce) {
			cellView.m_fcv.m_ssView.showError(ce);
		}
	}

	private AutoFilterButtonHandler handler() {
		return filter.getHandler();
	}

	/**
	 * Returns true if we can show a popup.
	 */
	protected boolean canShowPopup() {
		return filter.isFilterAllowed();
	}

	public void onSelection() {
		if (column != null) {
			onColumnSelection();
			return;
		}
		super.onSelection();
		int selectedIndex;
		ComboCell.View v = getView();
		try {
			selectedIndex = v.getComboBoxModel().getSelection();
			switch (selectedIndex) {
				 // Selection 1 shows all, 2 opens top-ten (only for numeric columns), 3 opens the
				 // custom dialog, and higher indexes are list items.
				 case 1:
				 	filter.showAll();
				 	break;
				 case 2:
				 	if (filter.hasNumericItem()) {
						ShapeBase.Adapter adapter = v.m_fcv.getAdapter();
						if (adapter.wantsUIEvents()) {
							int x = adapter.getMouseX();
							int y = adapter.getMouseY();
							SheetUndoAction nh;
						nh = new SheetUndoAction(v.m_fcv.getController(),
							SheetUndoAction.eActionLBtnDown,
							SheetUndoAction.eContextAutoFilterTopTen, x, y, v.getViewRect());
							nh.m_iIndex = filter.columnCount();
							adapter.fireUIEvent(nh);
                        }
				 	}
				 	else {
						// Without numeric items, the selection is put back on the show-all entry.
						v.getComboBoxModel().setSelection(1, false);
				 	}
				 	break;
				 case 3:
					ShapeBase.Adapter adapter = v.m_fcv.getAdapter();
					if (adapter.wantsUIEvents()) {
						int x = adapter.getMouseX();
						int y = adapter.getMouseY();
						SheetUndoAction nh;
                        nh = new SheetUndoAction(v.m_fcv.getController(),
                            SheetUndoAction.eActionLBtnDown,
                            SheetUndoAction.eContextAutoFilterCustom, x, y, v.getViewRect());
                        nh.m_iIndex = filter.columnCount();
                        adapter.fireUIEvent(nh);
                    }
                    break;
				 default:
					final AutoFilterButtonHandler handler = handler();
					int max = handler.getLastItemIndex();
					if (filter.isDeleteShape()) {
						// When isDeleteShape is true, the last two indexes are not data items.
						max -= 2;
					}
					if (selectedIndex <= max) {
                        CharBuffer val = handler
	                        .getItemText(filter.getShapeModel().getSelection(),
	                    		false);
						// Existing '~' is escaped only when wildcards are present. This runs
						// before the '*' and '?' passes, so the tildes they add are not escaped
						// again.
						if (val.findChar(0, '*') > -1 || val.findChar(0, '?') > -1) {
							// escape the existing escape
							escapeWildcard(val, '~');
						}
						escapeWildcard(val, '*');
						escapeWildcard(val, '?');
					    filter.setFirstCriterion((short) 2, val.toString());
					} else if (selectedIndex == max + 1) {
						filter.setFirstCriterion((short) 2, null);
					} else {
						filter.setFirstCriterion((short) 5, null);
					}
			}
		} catch (CellException ce) {
			v.showError(ce);
        }

		// Runs even after an error, so no undo entry is left behind for the selection.
		v.getController().getUndoAdapter().clearUndoableEdits();
	}

	private static void escapeWildcard(CharBuffer val, char wild) {
		int index = -1;
		// After inserting '~' at index, the wildcard sits at index + 1. The next search starts
		// past it: "a*b" becomes "a~*b" with the search resuming at 3.
		while ((index = val.findChar(index + 1, wild)) > -1) {
			val.insert('~', index);
			// skip past the character that was just escaped
			index++;
		}
	}

}
