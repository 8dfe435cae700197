package com.mirafen.ss;

import app.chart.ChartModel;

import com.mirafen.mvc.MvcController;
import com.mirafen.mvc.MvcView;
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
		return (ChartFieldButton)getShape();
	}

	@Override
	MvcController createController(MoveTypeEnum createType)
	{
		return new ChartFieldButton.Controller((ChartFieldButton.View)m_view);
	}

	@Override
	MvcView createView(MoveTypeEnum createType)
	{
		return new ChartFieldButton.View(this);
	}
}
