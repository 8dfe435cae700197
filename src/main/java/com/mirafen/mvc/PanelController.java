package com.mirafen.mvc;

/**
 * The controllers of the workbook views and their panels.
 */
public abstract class PanelController extends BaseController {

	protected PanelController(PanelLayout view) {
		super(view);
	}

	public PanelLayout getPanel() {
		return (PanelLayout) getView();
	}

	/**
	 * Puts into slot 0 the first tracker that the pointer hits; true when there was one.
	 * Subclasses add trackers of their own (a drop target) when these take nothing.
	 */
	protected boolean pickTrackers(MouseTracker[] found) {
		Mouser[] hit = new Mouser[1];
		if (super.findMouser(hit) && hit[0] instanceof MouseTracker) {
			found[0] = (MouseTracker) hit[0];
			return true;
		}
		return false;
	}

	/** Ends the tracking of the tracker in slot 0; true when the view changed. */
	protected boolean releaseTrackers(MouseTracker[] trackers) {
		return super.mouseUp();
	}

	/** A press goes to the tracker that pickTrackers finds, else to any mouser hit. */
	@Override
	protected boolean findMouser(Mouser[] found) {
		MouseTracker[] tracker = new MouseTracker[1];
		if (pickTrackers(tracker)) {
			found[0] = tracker[0];
			return true;
		}
		return super.findMouser(found);
	}

	/** A tracker's release goes through releaseTrackers. */
	@Override
	public boolean mouseUp() {
		Mouser current = getMouser();
		if (current instanceof MouseTracker) {
			return releaseTrackers(new MouseTracker[] { (MouseTracker) current });
		}
		return super.mouseUp();
	}
}
