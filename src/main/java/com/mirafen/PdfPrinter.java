package com.mirafen;

/**
 * Prints the view's pages into a PDF stream: the view printer of the given scope (1 the
 * workbook, 0 the selected sheets, 3 the selected areas) with the stream as its printer job.
 */
public class PdfPrinter extends ViewPrinter
{
	public PdfPrinter (View view, PdfStream stream, int scope)
	{
		super (view, stream, scope);
	}
}
