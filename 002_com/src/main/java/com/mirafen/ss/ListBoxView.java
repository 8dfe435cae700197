package com.mirafen.ss;

/**
 * The view of a list box control (type 11). The model of this kind of control is not part of this build, so it shows and
 * hit-tests as a plain control shape.
 */
public class ListBoxView extends ControlShape {

	public ListBoxView(SSView view, com.mirafen.mvc.ViewAdapter adapter) {
		super(view, adapter);
	}
}
