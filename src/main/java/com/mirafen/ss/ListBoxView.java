package com.mirafen.ss;

/**
 * The view of a check box control (type 11): a check box button (FieldCheckBoxButton) shows its
 * check box, which toggles its linked cell; a check box read from a file shows and hit-tests as
 * a plain control shape.
 */
public class ListBoxView extends FieldButtonShape {

	public ListBoxView(SSView view, com.mirafen.mvc.ViewAdapter adapter) {
		super(view, adapter);
	}

	@Override
	com.mirafen.mvc.Controller createController(SheetDrawingObject model) {
		return model instanceof FieldCheckBoxButton ? super.createController(model) : null;
	}

	@Override
	com.mirafen.mvc.View createView(SheetDrawingObject model) {
		return model instanceof FieldCheckBoxButton ? super.createView(model) : null;
	}

	@Override
	public boolean hit(int x, int y) {
		return m_view != null ? super.hit(x, y) : getRC().contains(x, y);
	}

	@Override
	public boolean isPaintOnBottom() {
		return m_view != null && super.isPaintOnBottom();
	}
}
