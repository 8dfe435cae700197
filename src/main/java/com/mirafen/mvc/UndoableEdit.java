package com.mirafen.mvc;

/**
 * An edit that can be taken back and done again; the views hand it to their controller, which
 * keeps it for undo.
 */
public interface UndoableEdit {

	void undo();

	void redo();

	/** Frees what the edit holds; it can't be undone or redone afterwards. */
	void die();

	/** The name of the edit, as the undo and redo menu items show it. */
	String getPresentationName();
}
