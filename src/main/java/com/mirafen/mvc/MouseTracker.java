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

	/** A tracker of a part of the view (context), as the UI events of its actions tell it. */
	protected MouseTracker(HitTargetParent controller, short cursor, boolean autoRepeat, ui.UIEvent.EContext context) {
		this(controller, cursor, autoRepeat);
		this.context = context;
	}

	/** The part of the view that the tracker acts on; null for none. */
	protected ui.UIEvent.EContext context;


	/**
	 * The tracker that a drag begun by this one hands its steps to where the pointer is over no
	 * other view; a tracker that drags within its own view has none.
	 */
	public DropTarget getDefaultDropTarget() {
		return null;
	}
}
