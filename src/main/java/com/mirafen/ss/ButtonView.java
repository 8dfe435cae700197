package com.mirafen.ss;

/**
 * The view of a button control (type 5). The model of this kind of control is not part of this build, so it shows and
 * hit-tests as a plain control shape.
 */
public class ButtonView extends ControlShape {

	public ButtonView(SSView view, com.mirafen.mvc.ViewAdapter adapter) {
		super(view, adapter);
	}
}
