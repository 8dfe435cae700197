package com.mirafen;

import java.util.EventObject;

/**
 * Tells an ObjectListener about a click, focus or value change on a drawing object of a view.
 */
public class ObjectEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private GRObject object;

	ObjectEvent(View view, GRObject object) {
		super(view);
		this.object = object;
	}

	/** The drawing object the event concerns. */
	public GRObject getObject() {
		return object;
	}
}
