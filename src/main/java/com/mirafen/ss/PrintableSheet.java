/*
 * Sheet printed into a paint context at an offset, with page counting computed against a context,
 * print settings and a chart-sheet flag.
 */
package com.mirafen.ss;

import com.mirafen.drawing.PaintContext;
import com.mirafen.mvc.PrintInfo;

public interface PrintableSheet
{
	/**
	 * Prints this sheet to the given paint context.
	 */
	public abstract int print(PaintContext dc, int xOfs, int yOfs);

	public abstract void calculatePageCount(PaintContext dc);

	public abstract int getPageCount();
	
	public abstract PrintInfo getPrintInfo();
	
	public abstract boolean isChartSheet();
	
	public abstract Sheet getSheet();
}
