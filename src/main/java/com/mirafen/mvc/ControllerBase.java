package com.mirafen.mvc;

/**
 * The base of the controllers of the workbook's container views, whose mousers are mouse
 * trackers.
 */
public abstract class ControllerBase extends ViewController {

	protected ControllerBase(ContainerView view) {
		super(view);
	}

	/** The mouser of an overlay's controller that hitTest found, where it is no tracker. */
	private Mouser overlayMouser;

	/** The mouser of the pointer is the tracker that hitTest finds, or the overlay's mouser. */
	@Override
	protected boolean findMouser(Mouser[] found) {
		MouseTracker[] tracker = new MouseTracker[1];
		overlayMouser = null;
		if (hitTest(tracker)) {
			found[0] = tracker[0] != null ? tracker[0] : overlayMouser;
			return found[0] != null;
		}
		return false;
	}

	/**
	 * Puts into slot 0 the first tracker that the pointer hits among those the controller holds,
	 * then among those of the views laid over this one (the drawing's shapes and tools), and
	 * tells whether there was one. The subclasses ask their own trackers first.
	 */
	protected boolean hitTest(MouseTracker[] trackerRef) {
		Mouser[] found = new Mouser[1];
		if (super.findMouser(found) && found[0] instanceof MouseTracker) {
			trackerRef[0] = (MouseTracker) found[0];
			return true;
		}
		ContainerView container = (ContainerView) getView();
		for (int slot = container.overlayIter(); slot >= 0; slot = container.overlayIter(slot)) {
			Controller overlay = container.getOverlay(slot).getController();
			if (overlay instanceof BaseController && ((BaseController) overlay).findMouser(found)) {
				if (found[0] instanceof MouseTracker)
					trackerRef[0] = (MouseTracker) found[0];
				else
					overlayMouser = found[0];
				return true;
			}
		}
		return false;
	}
}
