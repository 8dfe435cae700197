package com.mirafen.mvc;

import com.mirafen.util.SharedObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the controllers of views. The mouse trackers (mousers) that a controller holds are asked
 * in turn whether the pointer hits what they handle; the first that does tracks the next drag.
 */
public abstract class BaseController extends SharedObject implements Controller, HitTargetParent {

	protected BaseView view;
	private UndoAdapter undoAdapter;
	private final List<Mouser> mousers = new ArrayList<Mouser>();
	private Mouser mouser;

	protected BaseController(BaseView view) {
		this.view = view;
	}

	public BaseView getView() {
		return view;
	}

	public ViewAdapter getAdapter() {
		return view.getAdapter();
	}

	public boolean wantsUndoableEdit() {
		return undoAdapter != null;
	}

	/** Hands the edit to the undo adapter; without one, the edit can't be undone and is dropped. */
	public void fireUndoableEdit(UndoableEdit edit) {
		if (undoAdapter != null) {
			undoAdapter.addEdit(edit);
		} else {
			edit.die();
		}
	}

	public UndoAdapter getUndoAdapter() {
		return undoAdapter;
	}

	public void setUndoAdapter(UndoAdapter undoAdapter) {
		this.undoAdapter = undoAdapter;
	}

	/** Adds a mouser to those asked, after the ones added before it. */
	public void addMouser(Mouser mouser) {
		mousers.add(mouser);
	}

	/**
	 * Puts into slot 0 the first mouser that the pointer hits, and tells whether there was one.
	 */
	protected boolean findMouser(Mouser[] found) {
		for (Mouser m : mousers) {
			if (m.hit()) {
				found[0] = m;
				return true;
			}
		}
		return false;
	}

	/** The mouser that tracks the pointer now; null while none does. */
	public Mouser getMouser() {
		return mouser;
	}

	/** Finds the mouser for a press and lets it start; true when one took the press. */
	public boolean mouseDown() {
		Mouser[] found = new Mouser[1];
		if (findMouser(found) && found[0].down()) {
			mouser = found[0];
			return true;
		}
		mouser = null;
		return false;
	}

	/** Passes a move to the tracking mouser; true when the view changed. */
	public boolean mouseMove() {
		return mouser != null && mouser.move();
	}

	/** Ends the tracking; true when the view changed. */
	public boolean mouseUp() {
		Mouser ending = mouser;
		mouser = null;
		return ending != null && ending.up();
	}
}
