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
	/** The mouser that takes every press while set (a drop target during a drag), or null. */
	private Mouser forcedMouser;
	/** What is dragged over the view from elsewhere, while a drag lasts. */
	private Object dragSource;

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
		if (forcedMouser != null) {
			found[0] = forcedMouser;
			return true;
		}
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

	/** Makes the mouser take the presses and drags until endForcedMouser (a drop target). */
	public void beginForcedMouser(Mouser forced) {
		forcedMouser = forced;
	}

	public void endForcedMouser() {
		forcedMouser = null;
	}

	/** True while no mouser of the controller's own is tracking the pointer. */
	public boolean isDefaultMouser() {
		return mouser == null || mouser == forcedMouser;
	}

	public Object getDragSource() {
		return dragSource;
	}

	public void setDragSource(Object source) {
		dragSource = source;
	}

	/**
	 * Called as a drag goes on or stops outside the usual events: a tracker whose drag has
	 * stopped (the button is up) ends.
	 */
	public void checkMouser(boolean dragging) {
		if (!dragging && mouser != null) {
			mouseUp();
		}
	}

	/*
	 * The events that the window system's adapter hands on, with the component (the view, a text
	 * area, a control) that received them. Each returns true when the controller took the event;
	 * the subclasses handle keys, focus and the wheel, the base the pointer through its mousers.
	 */

	public boolean mouseDown(ui.UIComponent dispatcher, int x, int y) {
		return mouseDown();
	}

	public boolean mouseMove(ui.UIComponent dispatcher, int x, int y) {
		return mouseMove();
	}

	public boolean mouseUp(ui.UIComponent dispatcher, int x, int y) {
		return mouseUp();
	}

	/** A double click goes to a tracking mouser that wants it, else it is a press. */
	public boolean mouseDblClk(ui.UIComponent dispatcher, int x, int y) {
		if (mouser instanceof MouseTracker && ((MouseTracker) mouser).wantDblClk()) {
			return ((MouseTracker) mouser).dblClk();
		}
		return mouseDown();
	}

	public boolean mouseEntered(ui.UIComponent dispatcher, int x, int y) {
		return false;
	}

	public boolean mouseExited(ui.UIComponent dispatcher, int x, int y) {
		return false;
	}

	public boolean keyPressed(ui.UIComponent dispatcher, int keyCode) {
		return false;
	}

	public boolean keyReleased(ui.UIComponent dispatcher, int keyCode) {
		return false;
	}

	public boolean keyTyped(ui.UIComponent dispatcher, char ch) {
		return false;
	}

	public boolean focusGained(ui.UIComponent dispatcher) {
		return false;
	}

	public boolean focusLost(ui.UIComponent dispatcher) {
		return false;
	}

	/** The wheel turned by delta notches; the views that scroll follow it. */
	public void scrollWheel(int delta, int stepSize, int unit) {
	}

	/** The text of a text area of the view changed; the controllers that edit follow it. */
	public void textValueChanged(ui.TextArea textArea) {
	}

	/* The state of the keys and of the focus, as the adapter reports it for the current event. */

	public boolean isControlDown() {
		return getAdapter().isControlDown();
	}

	public boolean isShiftDown() {
		return getAdapter().isShiftDown();
	}

	public boolean isAltDown() {
		return getAdapter().isAltDown();
	}

	public boolean isScrollLock() {
		return getAdapter().isScrollLock();
	}
}
