package com.mirafen;

import java.util.EventObject;

/**
 * Tells of a change of the view's layout or scroll position.
 */
public class ViewChangedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	ViewChangedEvent(View view) {
		super(view);
	}
}
