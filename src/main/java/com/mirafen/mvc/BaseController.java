package com.mirafen.mvc;

import com.mirafen.util.SharedObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the controllers of views. The mouse trackers (mousers) that a controller holds are asked
 * in turn whether the pointer hits what they handle; the first that does is the controller's
 * mouser, which the adapter hands the press, the drag and the release. While the button is up the
 * mouser is picked again at each event (checkMouser), so that it follows the pointer and gives
 * the cursor; where no mouser hits, a default one that takes nothing stands in.
 */
public abstract class BaseController extends SharedObject implements Controller, HitTargetParent {

	protected BaseView view;
	private UndoAdapter undoAdapter;
	private final List<Mouser> mousers = new ArrayList<Mouser>();
	/** The mouser of the pointer where none of the controller's hits: it takes nothing. */
	private final Mouser defaultMouser = new MouseTracker(this, (short) 0, false) {
		public boolean hit() {
			return true;
		}
	};
	private Mouser mouser = defaultMouser;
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

	/**
	 * Hands the edit to the undo adapter; without one, the edit can't be undone and is dropped.
	 * While no undo adapter wants edits the callers make none and hand on null, which is ignored.
	 */
	public void fireUndoableEdit(UndoableEdit edit) {
		if (edit == null) {
			return;
		}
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

	/** The mouser of the pointer: the forced one while set, else the one picked last. */
	public Mouser getMouser() {
		return forcedMouser != null ? forcedMouser : mouser;
	}

	/** Makes the mouser that the pointer hits (or the default one) the controller's mouser. */
	protected void pickMouser() {
		Mouser[] found = new Mouser[1];
		mouser = findMouser(found) ? found[0] : defaultMouser;
	}

	/**
	 * Ends the tracking of the mouser, which the adapter has handed the release: the next event
	 * picks the mouser of the pointer again. True when the view changed; the base changes nothing.
	 */
	public boolean mouseUp() {
		mouser = defaultMouser;
		return false;
	}

	/** Makes the mouser take the presses and drags until endForcedMouser (a drop target). */
	public void beginForcedMouser(Mouser forced) {
		forcedMouser = forced;
	}

	public void endForcedMouser() {
		forcedMouser = null;
	}

	/** True while no mouser of the controller's own has the pointer. */
	public boolean isDefaultMouser() {
		return getMouser() == defaultMouser;
	}

	public Object getDragSource() {
		return dragSource;
	}

	public void setDragSource(Object source) {
		dragSource = source;
	}

	/**
	 * Called by the adapter before it hands on each event, with whether a drag was going on: while
	 * none was, the mouser of the pointer is picked again, unless the event ended the view (a
	 * list closed by the choice).
	 */
	public void checkMouser(boolean dragging) {
		if (!dragging && !view.isDestroyed()) {
			pickMouser();
		}
	}

	/*
	 * The events that the window system's adapter hands on, with the component (the view, a text
	 * area, a control) that received them. Each returns true when the controller took the event;
	 * the subclasses handle keys, focus and the wheel, the base the pointer through its mousers.
	 */

	/*
	 * The adapter hands the press, drag, release and double click to getMouser() itself and then
	 * tells the controller; the base controller has nothing more to do with them.
	 */
	public boolean mouseDown(ui.UIComponent dispatcher, int x, int y) {
		return false;
	}

	public boolean mouseMove(ui.UIComponent dispatcher, int x, int y) {
		return false;
	}

	public boolean mouseUp(ui.UIComponent dispatcher, int x, int y) {
		return mouseUp();
	}

	public boolean mouseDblClk(ui.UIComponent dispatcher, int x, int y) {
		return false;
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
