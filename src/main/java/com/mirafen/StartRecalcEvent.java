package com.mirafen;

import java.util.EventObject;

/**
 * Tells of the start of a recalculation.
 */
public class StartRecalcEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	StartRecalcEvent(View view) {
		super(view);
	}
}
