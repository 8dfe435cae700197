/*
 * Shows a form control on a sheet. init builds a view and a controller for the control's type and
 * gives the controller the undo adapter of the painter's view controller; uninit destroys the
 * view. Only type 18 gets its own view and controller, both from ComboCell. Hit tests first map
 * nested shapes into group coordinates.
 */
package com.mirafen.ss;

import com.mirafen.spreadsheet.FormControlType;
import com.mirafen.spreadsheet.FormControlTypes;
import com.mirafen.drawing.GroupView;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.drawing.ShapeView;
import com.mirafen.drawing.ViewPane;
import com.mirafen.paint.IntPoint;

/**	<CODE>ControlShape</CODE> is the view of a form control shape on a sheet.

@see SheetDrawingObject
@see ShapeImpl
@see ShapeView

*/
public class ControlShape extends ShapeView implements FormControlTypes
{
//----------------------------------------------------------------------------------------------------
// CONSTRUCTORS
	public ControlShape(SSView ssView, com.mirafen.mvc.ViewAdapter adapter)
	{
		m_ssView = ssView;
		m_adapter = adapter;
	}

//----------------------------------------------------------------------------------------------------
// PUBLIC INTERFACE
	@Override
	public boolean hit (int hitX, int hitY)
	{
		// Shapes inside a group are hit-tested in the group's coordinate space.
		if (!getShape().isTopLevel())
		{
		 	IntPoint IPt = toGroupCoordinates(hitX, hitY);
			hitX = IPt.x;
			hitY = IPt.y;
		}

		// The point must fall in the bounding rectangle, and then the adapter tests it relative to
		// that rectangle's top-left corner.
		return (getRC().contains(hitX, hitY)  && 
			getShapeAdapter().hit (hitX - getRC().left, hitY - getRC().top, true));		
	}
	
	@Override
	public void init(ShapeImpl shape, boolean bInit, ViewPane paintView, GroupView groupView)
	{
		super.init(shape, bInit, paintView, groupView);
		
		// The shape must be a SheetDrawingObject or the cast throws.
		m_fc = (SheetDrawingObject) shape;
		// The view is created first because the controller for type 18 is built around m_view.
		m_view = createView(m_fc);
		m_controller = createController(m_fc);
		// createView/createController give null for a control type without a view of its own;
		// such a control shows as its shape.
		if (m_controller != null)
			m_controller.setUndoAdapter(getPainter().m_view.getController().getUndoAdapter());	
	}

	@Override
	public void uninit()
	{
		super.uninit();
		// Types without a view have none to destroy.
		if (m_view != null)
			m_view.destroy();
	}

	public com.mirafen.drawing.ShapeBase.Adapter getAdapter()
	{
		return (com.mirafen.drawing.ShapeBase.Adapter)m_adapter;
	}

	public SSViewFactory getClientAdapter()
	{
		// Throws unless the adapter's client is an SSViewFactory.
		return (SSViewFactory) getAdapter().getClient();
	}

//----------------------------------------------------------------------------------------------------
// SHAPEVIEW IMPLEMENTATION
	@Override
	public com.mirafen.mvc.Controller getController()
	{
		return m_controller;
	}

	@Override
	public com.mirafen.mvc.View getView()
	{
		return m_view;
	}

	com.mirafen.mvc.Controller createController(SheetDrawingObject drawingObject)
	{
	
		com.mirafen.mvc.Controller _controller = null;
		switch (drawingObject.m_eControl)
		{
			case 18:
				// The cast needs m_view to already hold a ComboCell.View, which createView gives
				// for the same type.
				_controller = new ComboCell.Controller((ComboCell.View) m_view);
				break;

			default:
				break;

		}
		return _controller;
	}
	
	com.mirafen.mvc.View createView(SheetDrawingObject drawingObject)
	{
		
		com.mirafen.mvc.View view = null;
		
		switch(drawingObject.m_eControl)
		{
			case 18:
				view = new ComboCell.ListView(this);
				break;

			default:
				break;

		}
		return view;
	}

//----------------------------------------------------------------------------------------------------
// INTERNAL
	public com.mirafen.mvc.ViewAdapter m_adapter;
	public com.mirafen.mvc.View m_view;
	public com.mirafen.mvc.Controller m_controller;
	public SheetDrawingObject m_fc;
	public SSView m_ssView;
}
