package com.mirafen;

import java.util.EventObject;

/**
 * Tells a ModifiedListener that the contents of a view have changed.
 */
public class ModifiedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public ModifiedEvent(View view) {
		super(view);
	}

	/** The view whose contents changed. */
	public View getView() {
		return (View) getSource();
	}
}
