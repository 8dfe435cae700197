package com.mirafen;

import java.util.EventObject;

/**
 * Tells of the end of a recalculation.
 */
public class EndRecalcEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private boolean flag;

	EndRecalcEvent(View view, boolean flag) {
		super(view);
		this.flag = flag;
	}

	/** The flag the recalculation ended with, as the view's book reported it. */
	public boolean getFlag() {
		return flag;
	}
}
