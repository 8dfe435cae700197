/*
 * Exposes a combo-box cell view as a chart field button: the wrapped shape is cast to
 * ChartFieldButton to reach its chart, and the button's own view and controller classes are
 * created for it.
 */
package com.mirafen.ss;

import app.chart.ChartModel;

import com.mirafen.mvc.Controller;
import com.mirafen.mvc.View;
import com.mirafen.mvc.ViewAdapter;

/**
 * The wrapped shape must be a ChartFieldButton, and createController expects the view that
 * createView builds.
 */
public class ButtonChartView extends ComboBoxCellView
{
	public ButtonChartView(	SSView view, ViewAdapter container)
	{
		super(view, container);
	}

	public ChartModel getChart()
	{
		return getFcFieldButton().getChart();
	}

	public ChartFieldButton getFcFieldButton()
	{
		// The cast throws ClassCastException if the wrapped shape is any other type.
		return (ChartFieldButton)getShape();
	}

	@Override
	Controller createController(SheetDrawingObject createType)
	{
		return new ChartFieldButton.Controller((ChartFieldButton.View)m_view);
	}

	@Override
	View createView(SheetDrawingObject createType)
	{
		return new ChartFieldButton.View(this);
	}
}
