package com.mirafen.ss;

/**
 * The view of a check box control on a sheet (types 7, 8 and 32765): the shape that hosts the
 * field check box button's check box view and controller.
 */
public class CheckControlView extends FieldButtonShape {

	public CheckControlView(SSView view, com.mirafen.mvc.ViewAdapter adapter) {
		super(view, adapter);
	}
}
