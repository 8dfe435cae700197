package com.mirafen.mvc;

/**
 * The name that the sheet's pane trackers give MouseTracker (they may take double clicks).
 */
public abstract class HitTarget extends MouseTracker {

	protected HitTarget(HitTargetParent parent, short cursor, boolean autoRepeat) {
		super(parent, cursor, autoRepeat);
	}

	protected HitTarget(HitTargetParent parent, short cursor, boolean autoRepeat, ui.UIEvent.EContext context) {
		super(parent, cursor, autoRepeat, context);
	}
}
