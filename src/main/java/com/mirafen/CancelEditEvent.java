package com.mirafen;

import java.util.EventObject;

/**
 * Tells of the cancellation of a cell edit.
 */
public class CancelEditEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	CancelEditEvent(View view) {
		super(view);
	}
}
