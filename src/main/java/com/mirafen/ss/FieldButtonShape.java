package com.mirafen.ss;

import com.mirafen.mvc.Controller;
import com.mirafen.mvc.View;
import com.mirafen.mvc.ViewAdapter;
import com.mirafen.paint.IntRect;

/**
 * The shape view of a field check box button (control type 11): it hosts the button's check box
 * view and controller, and tells the view where the pane's client area is, which the check box is
 * clipped to.
 */
public class FieldButtonShape extends ComboBoxCellView
{
	public FieldButtonShape(SSView view, ViewAdapter container)
	{
		super(view, container);
	}

	public FieldCheckBoxButton getFcFieldButton()
	{
		return (FieldCheckBoxButton) getShape();
	}

	/** The client rectangle of the pane that paints this shape. */
	public IntRect getClientPainterRect()
	{
		IntRect rect = new IntRect();
		getPainter().getClientPainter().getClientRect(rect);
		return rect;
	}

	@Override
	Controller createController(SheetDrawingObject model)
	{
		return new FieldCheckBoxButton.Controller((FieldCheckBoxButton.View) m_view);
	}

	@Override
	View createView(SheetDrawingObject model)
	{
		return new FieldCheckBoxButton.View(this);
	}
}
