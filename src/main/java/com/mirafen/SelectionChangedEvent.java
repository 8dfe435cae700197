package com.mirafen;

import java.util.EventObject;

/**
 * Tells of a change of the view's selection.
 */
public class SelectionChangedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	SelectionChangedEvent(View view) {
		super(view);
	}
}
