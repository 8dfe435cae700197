/*
 * Prints a chart sheet as a single page. print takes the chart lock, converts the printer's
 * margins and printable area from points to twips, and chooses the chart size from the print-size
 * mode in the chart's PrintInfo. It can then center the chart, set the viewport origin and size
 * the chart view in pixels before drawing it. calculatePageCount does nothing and getPageCount
 * always reports 1.
 */
package com.mirafen.ss;

import chart.ChartModel;
import chart.ChartObject;

import com.mirafen.ViewPrinter;
import com.mirafen.paint.Bounds;

public class ChartSheetPrinter implements PrintableSheet
{
	private ViewPrinter printer;
	private Sheet sheet;
	private ChartModel chart;
	private ChartObject chartView;

	public ChartSheetPrinter(ViewPrinter printer, SheetChartShape chartSheet)
	{
		this.printer = printer;
		this.sheet = chartSheet.getSheet();
		this.chart = chartSheet.getChart();
		// The chart view is built once here and resized on every print call.
		this.chartView = new ChartObject(chart, chartSheet.getChartModel().getChartView());
	}

	public void getLock()
	{
		chart.getLock();
	}

	public void releaseLock()
	{
		chart.releaseLock();
	}

	public Sheet getSheet()
	{
		return this.sheet;
	}

	public void calculatePageCount(com.mirafen.drawing.PaintContext g)
	{
	}

	public int getPageCount()
	{
		return 1;
	}

	public com.mirafen.mvc.PrintInfo getPrintInfo()
	{
		return chart.getPrintInfo();
	}

	public boolean isChartSheet()
	{
		return true;
	}

	/**
	 * The lock is held for the whole layout and draw, and the finally block releases it even when
	 * the size check throws.
	 */
	public int print(com.mirafen.drawing.PaintContext g, int preferwidth, int preferheight)
	{
		getLock();
		try
		{
			PrintInfo printInfo = chart.getPrintInfo();

			int top = ViewPrinter.convertPointstoTwips(printer.getTopMargin());
			int left = ViewPrinter.convertPointstoTwips(printer.getLeftMargin());
			int width = ViewPrinter.convertPointstoTwips(
				printer.getPrintableWidth() - printer.getLeftMargin() - printer.getRightMargin());
			
			int height = ViewPrinter.convertPointstoTwips(
				printer.getPrintableHeight() - printer.getTopMargin() - printer.getBottomMargin());

			// A non-positive printable width or height throws an AssertionError.
			if (width <= 0 || height <= 0)
				throw new AssertionError("com.mirafen.chart.Printer found no size to print to");

			int printwidth, printheight;
			boolean centerHorizontally, centerVertically;
			switch (printInfo.m_sPrintSize)
			{
				case 3: // fill the printable area
					printwidth = width;
					printheight = height;
					centerHorizontally = false;
					centerVertically = false;
					break;
				// The fitted size is read back from preferSize after getAspectDimensions, using
				// the chart's twips width and height.
				case 2: // keep the chart's aspect ratio
				{
					com.mirafen.paint.IntPoint preferSize;
					preferSize = new com.mirafen.paint.IntPoint(width, height);
					Bounds h = chart.getTwipsCoordinates();
					Bounds.getAspectDimensions(preferSize, h.width, h.height);
					printwidth = preferSize.x;
					printheight = preferSize.y;
					centerHorizontally = true;
					centerVertically = true;
					break;
				}
				// Other modes use the chart's own twips size, clipped to the printable area, and
				// take centering from the PrintInfo flags.
				default:
				{
					Bounds h = chart.getTwipsCoordinates();
					printwidth = Math.min(width, h.width);
					printheight = Math.min(height, h.height);
					centerHorizontally = printInfo.m_bHCenter;
					centerVertically = printInfo.m_bVCenter;
					break;
				}
			}

			// The leftover space is split evenly; a width of 10000 with a printwidth of 6000
			// shifts left by 2000.
			if (centerHorizontally)
				left += (width - printwidth) / 2;
			if (centerVertically)
				top += (height - printheight) / 2;

			g.setViewportOrg(
				toPixelsX(g,left), 
				toPixelsY(g,top));
				
			chartView.invalidateAll();
			chartView.setSize(
					widthToPixels(g, printwidth),
					heightToPixels(g, printheight));

			chartView.draw(g);

			return 0;

		} finally
		{
			releaseLock();
		}
	}

	/**
	 * Scales twips by the context's X pixel count per 1440 twips, adding 0.5 to round; 2880 twips
	 * at 96 gives 192.
	 */
	private int toPixelsX(com.mirafen.drawing.PaintContext g, int width)
	{
		return (int) ((double) width * g.getActualPixelsX() / 1440.0d + 0.5d);
	}

	private int toPixelsY(com.mirafen.drawing.PaintContext g, int height)
	{
		return (int) ((double) height * g.getActualPixelsY() / 1440.0d + 0.5d);
	}

	/**
	 * This computes the same value as toPixelsX, used here for the chart's size rather than its
	 * origin.
	 */
	private int widthToPixels(com.mirafen.drawing.PaintContext g, int width)
	{
		return (int) ((double) width * g.getActualPixelsX() / 1440.0d + 0.5d);
	}

	private int heightToPixels(com.mirafen.drawing.PaintContext g, int height)
	{
		return (int) ((double) height * g.getActualPixelsY() / 1440.0d + 0.5d);
	}

}
