package com.mirafen;

import app.peer.BaseControlAdapter;
import chart.ChartModel;
import chart.ChartObject;
import com.mirafen.paint.DeviceContextBase;
import java.awt.Graphics;
import java.io.OutputStream;

/**
 * A chart as the view hands it to its chart listeners and image encoder: the chart model, with
 * the size in pixels at which it is drawn.
 */
public class JChart
{
	private final ChartModel chartModel;
	private int width;
	private int height;
	/** The encoder of the last encode call; its image map stays readable after the call. */
	private ImageEncoder imageEncoder;
	/** The painter that lays the chart out and draws it at this size; made on first draw. */
	private ChartObject painter;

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

	/**
	 * Draws the chart at its size through an image encoder and writes the image to os in format
	 * (png, jpeg, bmp, ...) at the given resolution in dots per inch.
	 */
	public void encode (String format, BaseControlAdapter peer, OutputStream os, int xDpi, int yDpi) throws Exception
	{
		ImageEncoder encoder = new ImageEncoder ();
		encoder.setImageDrawer (this);
		imageEncoder = encoder;
		encoder.encode (peer, width, height, xDpi, yDpi, format, os);
	}

	public ImageEncoder getImageEncoder ()
	{
		return imageEncoder;
	}

	/**
	 * Draws the chart model into dc at this chart's size, under the model's lock. The drawing is
	 * done with the device context's own primitives, so true is returned.
	 */
	public boolean encodeDraw (DeviceContextBase dc)
	{
		if (painter == null)
			painter = new ChartObject (chartModel, null);
		chartModel.getLock ();
		try
		{
			painter.invalidateAll ();
			painter.setSize (width, height);
			painter.draw (dc);
		}
		finally
		{
			chartModel.releaseLock ();
		}
		return true;
	}

	/**
	 * Draws the chart model onto plain Graphics, through a device context over it.
	 */
	public void encodeDraw (Graphics g)
	{
		encodeDraw (BaseControlAdapter.getJDKAdapter ().getDC (null, g, null, false, null));
	}
}
