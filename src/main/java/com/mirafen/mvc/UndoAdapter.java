package com.mirafen.mvc;

/**
 * Keeps the undoable edits of the controllers that share it, for the undo and redo commands.
 */
public interface UndoAdapter {

	void addEdit(UndoableEdit edit);

	/** Drops every edit kept, so that nothing can be undone any more. */
	void clearUndoableEdits();
}
