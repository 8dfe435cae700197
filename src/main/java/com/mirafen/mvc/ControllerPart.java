package com.mirafen.mvc;

/**
 * A part of a controller of one kind (its id), placed at the pointer of the controller's view.
 */
public class ControllerPart implements Locatable {

	protected final BaseController parent;
	protected final short id;

	protected ControllerPart(BaseController parent, short id) {
		this.parent = parent;
		this.id = id;
	}

	public int getX() {
		return parent.getAdapter().getMouseX();
	}

	public int getY() {
		return parent.getAdapter().getMouseY();
	}
}
