package com.mirafen.mvc;

/**
 * Turns the user's input on a view into changes of its model, and hands the undoable edits that
 * result to its undo adapter.
 */
public interface Controller extends ControllerInfo {

	/** True when the edits of this controller are to be kept for undo. */
	boolean wantsUndoableEdit();

	/** Hands the edit to the undo adapter, when there is one. */
	void fireUndoableEdit(UndoableEdit edit);

	UndoAdapter getUndoAdapter();

	void setUndoAdapter(UndoAdapter undoAdapter);

	/** The view that the controller handles the input of. */
	BaseView getView();
}
