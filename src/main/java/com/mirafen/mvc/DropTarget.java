package com.mirafen.mvc;

/**
 * A tracker that takes the steps of a drag carried over from another view: while it is the
 * controller's forced mouser, the moves and the drop of the drag reach it as its own.
 */
public abstract class DropTarget extends MouseTracker {

	protected DropTarget(HitTargetParent controller, short cursor, boolean autoRepeat) {
		super(controller, cursor, autoRepeat);
	}
}
