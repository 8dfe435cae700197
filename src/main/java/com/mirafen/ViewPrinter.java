/*
 * Prints or previews a workbook view by building a list of per-sheet printers (chart or cell
 * sheets) for a scope, mapping global page numbers onto the printer that holds them, and answering
 * the print job's queries for margins, paper size and orientation. Values set by the client
 * override the current sheet's print info, and negative or unset values fall back to the sheet.
 * filePrint builds the page list under the view lock and then hands off to the job handle.
 * getNumPages recalculates every printer's page count, which print and getPageFormat then walk.
 * currentSheet is shared state: whichever printer was last selected supplies the print info read
 * by the getters.
 */
package com.mirafen;

import com.mirafen.drawing.PaintContext;
import com.mirafen.mvc.PrintSource;
import com.mirafen.mvc.PrintJob;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.ss.Book;
import com.mirafen.ss.ChartPrinter;
import com.mirafen.ss.PrintableSheet;
import com.mirafen.ss.LockResult;
import com.mirafen.ss.SheetPrinter;
import com.mirafen.ss.SSView;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.TArea;
import com.mirafen.spreadsheet.ChartShape;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Iterator;

import javax.print.attribute.PrintRequestAttributeSet;

public class ViewPrinter implements PrintSource
{

	
	/**
	 * PrintableSheet printers in print order, null until buildPageList fills it once.
	 */
	private ArrayList	pages;
	private boolean		preview = false;
	private PrinterJob 	printerJob;
	private PrintJob	jobHandle;
	private SSView		ssView;
	private PrintableSheet	currentSheet;
	/**
	 * 1 prints the whole workbook, 0 the selected sheets and 3 the selected areas; any other value
	 * leaves the page list empty.
	 */
	private int			scope = 1;
	private boolean		ignorePrintAreas = false;
	private Book		workbook;
	/**
	 * -1 means unset; getNumPages replaces an unset start with 0 and an unset end with the last
	 * page index.
	 */
	private int			startPage = -1;
	private int			endPage = -1;
	/**
	 * Only stored and returned here.
	 */
	private boolean		modified;
	
	// these variables are set by the client.
	// the print job handle will query those
	// variables to initialize the printing/preview page.
	private int 	numCopies = 1;
	// margins in inches
	private double	topMargin = -1.0;
	/**
	 * A negative margin means the sheet's own margin is used; the setters take points, so 36
	 * points is stored as 0.5 inches.
	 */
	private double	bottomMargin = -1.0;
	private double	leftMargin = -1.0;
	private double	rightMargin = -1.0;
	// paper dimension in twips
	private double	paperWidth = -1.0, paperHeight = -1.0;
	// orientation, -1 uses the sheet's setting
	private int 	orientation = -1;
	

	/**
	 * The preview flag chooses between a preview job and a print job on the given PrinterJob, both
	 * created by the view's adapter.
	 */
	public ViewPrinter (View view, boolean preview, PrinterJob printerJob)
	{
		ssView					= view.getSSView ();
		workbook				= ssView.getBook ();
		this.preview			= preview;
		this.printerJob			= printerJob;
		
		if (preview)
			jobHandle = ssView.getAdapter ().createPreviewJob (this);
		else
			jobHandle = ssView.getAdapter ().createPrintJob (this, printerJob);
	}
	
	/**
	 * This constructor always builds a print job, never a preview.
	 */
	public ViewPrinter(View view, PrinterJob printerJob, int scope )
	{
		this(view,false,printerJob);
		this.scope = scope;
	}

	public boolean getIgnorePrintAreas ()
	{
		return ignorePrintAreas;
	}
	
	/**
	 * The view lock is held while the pages are built and recalculated, and finally releases it
	 * even if the job throws.
	 */
	public void filePrint (PrintRequestAttributeSet attributeSet) throws CellException
	{
		getLock ();
		try
		{
			buildPageList();
			
			// Fails when the scope yields no printer, for example when it holds only chart sheets
			// without a chart.
			if( !(pages.size() > 0) ) throw new AssertionError();
			
			// the first printer supplies the print info until the pages are calculated
			currentSheet = (PrintableSheet)pages.get(0);
			// currentSheet must already be set here, because the margin and paper getters the job
			// may call read it.
			workbook.checkRecalc ();
			
			jobHandle.filePrint (false, true, attributeSet);
		}
		finally
		{
			releaseLock ();
		}
	}

	public SSView getView ()
	{
		return ssView;
	}

	/**
	 * Calculates the pages of every printer and returns their total.
	 * An unset page range is set to cover all pages.
	 */
	public int getNumPages (DeviceContextBase context)
	{
		// Only PaintContext devices are supported.
		if (!(context instanceof PaintContext)) throw new AssertionError();
		
		// Also leaves currentSheet on the last printer in the list.
		checkRecalc ((PaintContext)context);
		int numPages = 0;
		
		// sum the page count for each sheet
		Iterator itor = pages.iterator ();
		while (itor.hasNext ())
		{
			PrintableSheet printer = (PrintableSheet)itor.next ();
			int pages = printer.getPageCount ();
			numPages += pages;
		}
		
		// With printers of 2, 3 and 1 pages the total is 6, so an unset range becomes 0 to 5; a
		// range set earlier is kept.
		if (startPage < 0)	startPage = 0;	
		if (endPage < 0)	endPage = numPages - 1;
		
		return numPages;
	}
	
	public boolean isPreview ()
	{
		return preview;
	}

	public PrinterJob getJob ()
	{
		return printerJob;
	}

	private void buildPageList ()
	{
		// The list is built only once, so later changes to the scope or selection have no effect.
		if (pages != null)
			return;
		
		pages = new ArrayList ();
		
		if (scope == 1) // workbook
		{
			int sheetCount = workbook.getSheetCount ();
			for (int s = 0; s < sheetCount; s++)
			{
				Sheet sheet = workbook.getSheet (s);
				addPrinter (sheet, null);
			}
		}
			
		else if (scope == 0) // selected sheet(s)
		{
			LockResult lock = ssView.getSelectedRange (null);
			Sheet[] sheets = lock.getSheets ();
			for (int i = 0; i < sheets.length; i++)
			{
				Sheet sheet = sheets[i];
				addPrinter (sheet, null);
			}
		}

		else if (scope == 3) // selected area on selected sheet(s)
		{
			// One printer is added per sheet and area pair, with sheets in the outer loop, so 2
			// sheets and 3 areas give 6 printers.
			LockResult selLock = ssView.getSelectedRange (null);
			LockResult lock = ssView.getSelectedRange (null);
			Sheet[] sheets = lock.getSheets ();
			for (int i = 0; i < sheets.length; i++)
			{
				Sheet sheet = sheets[i];
				Iterator itor = selLock.getAreas ().iterator ();
				while (itor.hasNext ())
				{
					TArea area = (TArea)itor.next ();
					addPrinter (sheet, area);
				}
			}
		}
	}
	
	/**
	 * A chart sheet without a chart adds nothing, and any failure while creating a printer is
	 * rethrown as an AssertionError without the original exception.
	 */
	private void addPrinter(Sheet sheet, TArea area)
	{
		try
		{
			if (sheet.isChartSheet ())
			{
				ChartShape chart = sheet.getChartSheetFcChartImpl ();
				if (chart != null)
				{
				   ChartPrinter printer = new ChartPrinter(this, chart);
				   pages.add(printer);
				}
			}
			else
			{
			   SheetPrinter printer = new SheetPrinter(this, sheet, area);
			   pages.add(printer);
			}   
		}
		catch(Throwable e) 
		{
			throw new AssertionError("assertion: exception occurred when creating sheet printer");
		}
	}
	
	private void checkRecalc (PaintContext context)
	{
		// recalc each sheet printer
		Iterator itor = pages.iterator ();
		while (itor.hasNext ())
		{
			PrintableSheet printer = (PrintableSheet)itor.next ();
			currentSheet = printer;
			printer.calculatePageCount(context);
		}
	}

	/**
	 * nPage is a global index matched against running page totals; with counts 2, 3 and 1, page 3
	 * falls in the second printer as its local page 1, and a page past the end prints nothing.
	 */
	public void print (DeviceContextBase context, int nPage)
	{
		if (!(context instanceof PaintContext)) throw new AssertionError();
		
		int numPages = 0;
		
		// sum the page count for each sheet
		Iterator itor = pages.iterator ();
		while (itor.hasNext ())
		{
			PrintableSheet printer = (PrintableSheet)itor.next ();
			int pages = printer.getPageCount ();
			if (nPage < numPages + pages)
			{
				currentSheet = printer;
				printer.print ((PaintContext)context, nPage - numPages, nPage);
				return;
			}
			numPages += pages;
		}
	}
	
	/**
	 * Sets the paper of the sheet printer that holds the given page
	 * (counted from the start page) on the page format.
	 */
	public void getPageFormat(int nPage, PageFormat pageFormat) throws IndexOutOfBoundsException {
      // nPage counts from the start page, so with start 2 the call for page 1 looks up global page
      // 3; a page past the end throws IndexOutOfBoundsException.
      nPage += getStartPage();
   	  int numPages = 0;

   	  // sum the page count for each sheet
   	  Iterator itor = pages.iterator();
   	  while (itor.hasNext()) {
   	     PrintableSheet printer = (PrintableSheet) itor.next();
   	     int pages = printer.getPageCount();
   	     if (nPage < numPages + pages) {
   	        currentSheet = printer;
   	        applyPaperSize(pageFormat);
   	        return;
   	     }
   	     numPages += pages;
   	  }
   	  throw new IndexOutOfBoundsException();
   	}
	

    /**
     * The width and height come from the client or the current sheet in points, and the format's
     * own paper is used only when they are not positive.
     */
    private void applyPaperSize (PageFormat pageFormat)
    {
      Paper paper = pageFormat.getPaper ();
      double width = this.getPaperWidth();
      if (width <= 0.0)
        width = paper.getWidth();
      double height = this.getPaperHeight();
      if (height <= 0.0)
        height = paper.getHeight();
      paper.setSize (width, height);
      // The imageable area covers the whole sheet, so no margin is applied here.
      paper.setImageableArea (0, 0, width, height);
      pageFormat.setPaper (paper);
    }
    ////////////////////////////////////////////////////////
	//
	//	PrintSource methods
	//
	
	public void getLock ()
	{
		// Delegates to the view; filePrint pairs it with releaseLock.
		ssView.getLock ();
	}
	
	public void releaseLock ()
	{
		ssView.releaseLock ();
	}
	
	/**
	 * Does nothing with the exception.
	 */
	public void finished (Throwable exception)
	{
		
	}
	
	
	//////////////////////////////////////////////////////
	//
	//	methods to set values when printing
	//
	
	public void setStartPage (int value) { startPage = value; }
	public void setEndPage (int value) { endPage = value; }
	public void setNumCopies (int value) { numCopies = value; }
	
	// sets the margins. Values are in points
	public void setTopMargin (double margin) { topMargin = convertPointsToInches (margin); }
	public void setBottomMargin (double margin) { bottomMargin = convertPointsToInches (margin); }
	public void setLeftMargin (double margin) { leftMargin = convertPointsToInches (margin); }
	public void setRightMargin (double margin) { rightMargin = convertPointsToInches (margin); }
	public void setPaperWidth (double width)
	  throws CellException
	{
		// Stored in twips and rounded, so 612 points becomes 12240.
		paperWidth = convertPointstoTwips (width);
	}
	/**
	 * @param height expressed in points
	 */
	public void setPaperHeight (double height)
	  throws CellException
	{
		paperHeight = convertPointstoTwips (height);
	}
	
	public void setOrientation (int orientation) { this.orientation = orientation; }
	
	public void setModified (boolean value) { modified = value; }
	
	//////////////////////////////////////////////////////
	//
	//	methods to get values when printing
	//
	public int getStartPage () { return startPage; }
	public int getEndPage () { return endPage; }
	public int getNumCopies () { return numCopies; }
	// returns the margins. Values are in points
	public double getLeftMargin ()
	{
		// The sheet margin is in inches and is replaced by a non-negative client margin; 0.75
		// inches gives 54 points. currentSheet must already be set by filePrint, getNumPages,
		// print or getPageFormat.
		double margin = currentSheet.getPrintInfo().getLeftMargin();
		if (leftMargin >= 0.0)
			margin = leftMargin;
		
		// convert to points
		return convertInchesToPoints (margin);
	}

	public double getRightMargin ()
	{
		double margin = currentSheet.getPrintInfo().getRightMargin();
		if (rightMargin >= 0.0)
			margin = rightMargin;
		
		// convert to points
		return convertInchesToPoints (margin);
	}

	public double getTopMargin ()
	{
		double margin = currentSheet.getPrintInfo().getTopMargin();
		if (topMargin >= 0.0)
			margin = topMargin;
		
		// convert to points
		return convertInchesToPoints (margin);
	}

	public double getBottomMargin ()
	{
		double margin = currentSheet.getPrintInfo().getBottomMargin();
		if (bottomMargin >= 0.0)
			margin = bottomMargin;
		
		// convert to points
		return convertInchesToPoints (margin);
	}
	
	/**
	 * A positive client width wins; otherwise the sheet's width is used, swapped with its height
	 * in landscape, and converted from twips, so 12240 becomes 612 points.
	 */
	public double getPaperWidth ()
	{
		double width;
		if (paperWidth > 0)
		{
			width = paperWidth;
		}
		else
		{
			if (currentSheet.getPrintInfo().isLandscape())
				width = currentSheet.getPrintInfo().getHeight();
			else
				width = currentSheet.getPrintInfo().getWidth();
		}
		
		return convertTwipsToPoints(width);
	}
	public double getPaperHeight() {
		double height;
		if (paperHeight > 0) {
			height = paperHeight;
		} else {
			if (currentSheet.getPrintInfo().isLandscape())
				height = currentSheet.getPrintInfo().getWidth();
			else
				height = currentSheet.getPrintInfo().getHeight();
		}
		return convertTwipsToPoints(height);
	}
	
	public int getOrientation()
	{
		boolean isLandscape = currentSheet.getPrintInfo().isLandscape ();
		int orientation;
		// When unset, the sheet decides: 1 for landscape, 0 for portrait.
		if (this.orientation < 0)
			orientation = isLandscape ? 1 : 0;
		else
			orientation = this.orientation;
		
		return orientation;
	}
	
	public boolean isModified () { return modified; }
	
	
	//////////////////////////////////////////////////
	//
	//
	public double getPrintableWidth ()
	{
		// Equal to the full paper width, with no margins subtracted.
		double paperWidth = getPaperWidth();
		return paperWidth;
	}

	public double getPrintableHeight ()
	{
		double paperHeight = getPaperHeight();
		return paperHeight;
	}

	
	/**
	 * Converts inches to points.
	 * Returned value is not rounded.
	 */
	public static double convertInchesToPoints (double inches)
	{
		double points = inches * 72;
		return points;
	}
	
	/**
	 * Converts points to inches.
	 */ 

	public static double convertPointsToInches (double points)
	{
		double inches = points / 72;
		return inches;
	}
	
	/**
	 * One point is 20 twips.
	 */
	public static double convertTwipsToPoints (double twips)
	{
		// points = twips * 1/1440 * 72
		// points = twips/20
		return twips/20;
	}

	public static int convertPointstoTwips (double points)
	{
		// points => twips = points * 1440 * 1/72;
		// twips = points * 20;
		// round the value to integer 
		return (int)(points * 20 + 0.5);
	}
	
   
}  // class ViewPrinter
