package com.mirafen.mvc;

/**
 * The base of the controllers of the workbook's container views, whose mousers are mouse
 * trackers.
 */
public abstract class ControllerBase extends ViewController {

	protected ControllerBase(ContainerView view) {
		super(view);
	}

	/** The mouser of the pointer is the tracker that hitTest finds. */
	@Override
	protected boolean findMouser(Mouser[] found) {
		MouseTracker[] tracker = new MouseTracker[1];
		if (hitTest(tracker)) {
			found[0] = tracker[0];
			return true;
		}
		return false;
	}

	/**
	 * Puts into slot 0 the first tracker that the pointer hits among those the controller holds,
	 * and tells whether there was one. The subclasses ask their own trackers first.
	 */
	protected boolean hitTest(MouseTracker[] trackerRef) {
		Mouser[] found = new Mouser[1];
		if (super.findMouser(found) && found[0] instanceof MouseTracker) {
			trackerRef[0] = (MouseTracker) found[0];
			return true;
		}
		return false;
	}
}
