package com.mirafen.mvc;

/**
 * The mousers of the workbook views: besides press, drag and release, a tracker may take double
 * clicks and may let the view scroll while it drags.
 */
public abstract class MouseTracker extends Mouser {

	/** The controller that owns the tracker. */
	protected final HitTargetParent owner;

	protected MouseTracker(HitTargetParent controller, short cursor, boolean autoRepeat) {
		super(controller, cursor, autoRepeat);
		owner = controller;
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
}
