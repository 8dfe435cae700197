package com.mirafen;

import chart.ChartModel;

/**
 * A chart as the view hands it to its chart listeners and image encoder: the chart model, with
 * the size in pixels at which it is drawn.
 */
public class JChart
{
	private final ChartModel chartModel;
	private int width;
	private int height;

	public JChart (ChartModel chartModel)
	{
		this.chartModel = chartModel;
	}

	/** A chart of the model to be drawn at the given size. */
	public static JChart create (ChartModel chartModel, int width, int height)
	{
		JChart chart = new JChart (chartModel);
		chart.width = width;
		chart.height = height;
		return chart;
	}

	public ChartModel getChartModel ()
	{
		return chartModel;
	}

	public int getWidth ()
	{
		return width;
	}

	public int getHeight ()
	{
		return height;
	}
}
