/*
 * Drawing-object shape for a combo box in a cell. It pairs a ComboCell.View with a
 * ComboCell.Controller and forwards hit tests to the view in view-local coordinates.
 */
package com.mirafen.ss;

public class ComboBoxCellView extends ControlShape {

	public ComboBoxCellView(SSView view, com.mirafen.mvc.ViewAdapter model) {
		super(view, model);
	}

	@Override
	com.mirafen.mvc.Controller createController(SheetDrawingObject model) {
		// Casts m_view, so the view must already be a ComboCell.View when this runs.
		return new ComboCell.Controller((ComboCell.View) m_view);
	}

	@Override
	com.mirafen.mvc.View createView(SheetDrawingObject model) {
		return new ComboCell.View(this);
	}

	@Override
	public boolean hit(int ptx, int pty) {
		if (!getRC().contains(ptx, pty)) {
			return false;
		}

		ComboCell.View view = ((ComboCell.View) m_view);

		if (!getRC().contains(ptx, pty)) {
			return false;
		}

		// The view hit-tests from its own top-left corner.
		return view.hit(ptx - getRC().left, pty - getRC().top);
	}

	@Override
	public boolean isPaintOnBottom() {
		// True only when the combo model's type is 2.
		return ((ComboCell.Model) ((ComboCell.View) m_view).m_comboBox
				.getModel()).getType() == 2;
	}
}
