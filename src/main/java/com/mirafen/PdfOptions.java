package com.mirafen;

/**
 * How a view's pages are written to a PDF file: the resolution at which each page is drawn.
 */
public class PdfOptions
{
	private int resolution = 150;

	/** Dots per inch of the page pictures. */
	public int getResolution ()
	{
		return resolution;
	}

	public void setResolution (int dpi)
	{
		resolution = dpi;
	}
}
