package com.mirafen.mvc;

/**
 * The name that the sheet's pane trackers give Mouser.
 */
public abstract class HitTarget extends Mouser {

	protected HitTarget(HitTargetParent parent, short cursor, boolean autoRepeat) {
		super(parent, cursor, autoRepeat);
	}
}
