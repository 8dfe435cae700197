package com.mirafen.mvc;

/**
 * Tracks the pointer for one kind of mouse action of a view, such as selecting a row or dragging
 * a splitter: hit tells whether the pointer is over what it handles, and down, move and up follow
 * the press, the drag and the release.
 */
public abstract class Mouser implements Locatable {

	protected final HitTargetParent controller;
	/** Whether a drag of this mouser may scroll the view across and down. */
	protected boolean scrollX = true;
	protected boolean scrollY = true;
	private short cursor;
	private final boolean autoRepeat;

	/**
	 * cursor is the cursor shown while the mouser is over what it handles; autoRepeat tells that
	 * a held button repeats the action.
	 */
	protected Mouser(HitTargetParent controller, short cursor, boolean autoRepeat) {
		this.controller = controller;
		this.cursor = cursor;
		this.autoRepeat = autoRepeat;
	}

	/** True when the pointer is over what this mouser handles. */
	public abstract boolean hit();

	/** Starts on a press; true when the mouser takes it. */
	public boolean down() {
		return hit();
	}

	/** Follows a drag; true when the view changed. The base changes nothing. */
	public boolean move() {
		return false;
	}

	/** Ends on the release; true when the view changed. The base changes nothing. */
	public boolean up() {
		return false;
	}

	/** True when a double click goes to dblClk instead of a second press. */
	public boolean wantDblClk() {
		return false;
	}

	/** Handles a double click; true when the view changed. The base takes it as a press. */
	public boolean dblClk() {
		return down();
	}

	/** True when the view scrolls while the pointer is dragged beyond its edges. */
	public boolean wantViewAutoScrolling() {
		return scrollX || scrollY;
	}

	/** True when move is also wanted while no button is held. */
	public boolean wantMovesWithMouseUp() {
		return false;
	}

	public boolean isScrollX() {
		return scrollX;
	}

	public boolean isScrollY() {
		return scrollY;
	}

	/** True while the pointer has not moved far enough from the press to make a drag. */
	public boolean isClick() {
		return controller.getAdapter().isMouseClick();
	}

	/** The mouse button held: 1 the left, 2 the middle, 3 the right one. */
	public int getButton() {
		return controller.getAdapter().getMouseButton();
	}

	public boolean isAutoRepeat() {
		return autoRepeat;
	}

	public BaseView getView() {
		return controller.getView();
	}

	public int getX() {
		return controller.getAdapter().getMouseX();
	}

	public int getY() {
		return controller.getAdapter().getMouseY();
	}

	public boolean isPopupTrigger() {
		return controller.getAdapter().isPopupTrigger();
	}

	public short getCursor() {
		return cursor;
	}

	/** Changes the cursor of the mouser and shows it. */
	public void setCursor(short cursor) {
		this.cursor = cursor;
		controller.getAdapter().setCursor(cursor);
	}

	/**
	 * Told that the view blitted its pixels by dx, dy, carrying the inverted drag feedback with
	 * them; a mouser that draws such feedback moves the place it remembers so the next inversion
	 * erases it. The base draws none.
	 */
	public void offsetInvert(int dx, int dy) {
	}
}
