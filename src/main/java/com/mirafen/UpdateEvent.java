package com.mirafen;

import java.util.EventObject;

/**
 * Tells of a repaint of the view.
 */
public class UpdateEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	UpdateEvent(View view) {
		super(view);
	}
}
