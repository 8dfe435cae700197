package com.mirafen.ss;

/**
 * The view of a button control on a sheet (type 7; 8 and 32765 are shown the same way): it hosts
 * the button's view and controller; another control shows as its shape.
 */
public class CheckControlView extends ControlShape {

	public CheckControlView(SSView view, com.mirafen.mvc.ViewAdapter adapter) {
		super(view, adapter);
	}

	@Override
	com.mirafen.mvc.Controller createController(SheetDrawingObject model) {
		return m_view instanceof TextControl.View ? new TextControl.Controller((TextControl.View) m_view) : null;
	}

	@Override
	com.mirafen.mvc.View createView(SheetDrawingObject model) {
		return model instanceof TextControl ? new TextControl.View(this) : null;
	}
}
