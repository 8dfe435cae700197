/*
 * Paginates a plain sheet and prints its pages with headers, footers and overlays. The constructor
 * collects the page areas (one given area or the sheet's print region) and the title areas,
 * attaches a SheetPainter, and builds overlay printers while the sheet is selected into the view.
 * calculatePageCount must run before getPageCount or print. It splits each area into column and
 * row ranges, and under fit-to-page it lowers the zoom until the ranges fit. print maps a page
 * index to one range pair, draws the header and footer text and images, paints the cells and
 * frame, then runs the overlays.
 */
package com.mirafen.ss;

import app.color.ColorTransformList;
import drawingml.ColorTransform;
import app.sheet.ui.PictureImage;

import com.mirafen.CellException;
import com.mirafen.ViewPrinter;
import com.mirafen.drawing.ClientPainterProvider;
import com.mirafen.drawing.DrawingHost;
import com.mirafen.drawing.ImageData;
import com.mirafen.drawing.PaintContext;
import com.mirafen.drawing.PictureShape;
import com.mirafen.mvc.OverlayPrinter;
import com.mirafen.mvc.PrintInfo;
import com.mirafen.mvc.UnitConverter;
import com.mirafen.paint.ColorRef;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.Font;
import com.mirafen.paint.FontRunList;
import com.mirafen.paint.IntRect;
import com.mirafen.paint.Palette;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.FormatOutput;
import com.mirafen.util.StringParser;
import com.mirafen.util.ValueFormat;

import java.awt.Image;
import java.util.ArrayList;
import java.util.Iterator;

/**
* 
* This class supports printing of plain (non-chart) sheets.
*
*/

public class SheetPrinter implements ClientPainterProvider, PrintableSheet
{
	/**
	 * Supplies the view, the printable size and margins, and the start and end page numbers used
	 * for page numbering.
	 */
	private ViewPrinter printContext;

	// page areas to print
	private Region pageAreas = new Region();
	/**
	 * Only whole-row or whole-column areas here are registered as title ranges in
	 * calculatePageCount; other areas are ignored.
	 */
	private Region titleAreas = new Region();

	/**
	 * Printable area in device units, set by computeMetrics from the margins and clamped to the
	 * page.
	 */
	private IntRect marginRect = new IntRect();
	/**
	 * Full page from the origin; header and footer drawing insets it by headerGap.
	 */
	private IntRect pageRect = new IntRect();
	/**
	 * Set by printPage to the printed cell area minus any headings, and returned by
	 * getPrintClipRect.
	 */
	private IntRect printClipRect = new IntRect();

	private int pageHeight;
	/**
	 * A fixed 0.75 inch converted to device X units; it insets the header and footer rectangles on
	 * every side.
	 */
	private int headerGap;

	// this array stores the page ranges for each page area.
	private PageBlock[] pageBlocks;

	/**
	 * Three entries each, indexed by the HS_ALIGN values; appendText fills them and
	 * drawHeaderFooterText draws them.
	 */
	private CharBuffer[] sectionBuffers;
	private FontRunList[] sectionFonts;

	private SheetPainter printPainter;

	private Sheet sheet;
	/**
	 * Stays -1 until calculatePageCount runs, so getPageCount throws if called too early.
	 */
	private int pageCount = -1;

	/**
	 * pendingFont collects style codes for the next appended text; lastFont is the font of the
	 * last styled text and is the base for toggles such as bold.
	 */
	private Font pendingFont = null;
	private Font lastFont = null;

	// Overlay painters
	private ArrayList overlayPrinters = new ArrayList();

	/**
	 * The view must show this sheet while the painter attaches and overlays create printers; the
	 * previous sheet is put back before returning.
	 */
	public SheetPrinter(ViewPrinter printContext, Sheet sheet, TArea area) throws CellException
	{
		this.printContext = printContext;
		this.sheet = sheet;

		printPainter = new SheetPainter();

		// select the printed sheet into the view; the previous sheet is
		// restored at the end.
		SSView view = printContext.getView();
		Sheet oldSheet = view.getSheet();
		view.setSheet(this.sheet);

		// compute print regions and titles.
		pageAreas.clear();
		// A null area means the sheet's own print region, which can be told to ignore defined
		// print areas.
		if (area != null)
			pageAreas.add(area);
		else
			this.sheet.getPrintRegion(pageAreas, printContext.getIgnorePrintAreas());
		this.sheet.getPrintTitles(titleAreas);

		printPainter.attach(this.sheet, view.getBookViewInfo(),
				view, view.getAdapter(), true, true);
		printPainter.monochrome = this.sheet.printInfo.m_bNoColor;
		printPainter.zoom = this.sheet.printInfo.m_sScale;

		// calculatePageCount lowers the zoom one step at a time, so a zero scale is replaced by
		// 100 to give it a starting point.
		if (this.sheet.printInfo.m_bFitToPage)
		{
			printPainter.markListsDirty();
			if (printPainter.zoom==0)
				printPainter.zoom = 100;
		}

		view.createOverlaysForPrinter();
		// overlayIter() gives the first overlay index and overlayIter(i) the next; a negative
		// value ends the loop.
		for (int i = view.overlayIter(); i >= 0; i = view.overlayIter(i))
		{
			OverlayPrinter overlayPrinter = view.getOverlay(i).createPrinter(
					this.sheet.printInfo, printContext.isPreview(), printContext.getJob(), this);

			// Note that the overlay printer may be null.
			if (overlayPrinter != null)
				overlayPrinters.add(overlayPrinter);
		}
		
		view.setSheet(oldSheet);
	}

	public Sheet getSheet()
	{
		return sheet;
	}

	public int getNumPages(PaintContext dc)
	{
		return getPageCount();
	}

	public DrawingHost getClientPainter()
	{
		return printPainter;
	}

	/**
	 * Returns the painter's live clientRect, whose size calculatePageCount and computeMetrics set
	 * to the margin area.
	 */
	public IntRect getPrintRect()
	{
		return printPainter.clientRect;
	}

	public IntRect getPrintClipRect()
	{
		return printClipRect;
	}

	public PrintInfo getPrintInfo()
	{
		return sheet.getPrintInfo();
	}

	public boolean isChartSheet()
	{
		return false;
	}

	public int getPageCount()
	{
		if (pageCount < 0)
			throw new AssertionError("assertion:page count not initialized");
		return pageCount;
	}

	/**
	 * Must run before printing: it fills pageBlocks and pageCount, which selectBlock and
	 * getPageCount read.
	 */
	public void calculatePageCount(PaintContext dc)
	{
		if (printPainter==null)
			throw new AssertionError();

		// No page areas or an empty margin area both give zero pages without building page blocks.
		if (pageAreas.getAreaCount() == 0)
		{
			pageCount = 0;
			return;
		}

		computeMetrics(dc);

		if (marginRect.left >= marginRect.right || marginRect.top >= marginRect.bottom)
		{
			pageCount = 0;	// no printable area
			return;
		}

		printPainter.clientRect.right = printPainter.m_colList.pageExtent = marginRect.right - marginRect.left;
		printPainter.clientRect.bottom = printPainter.m_rowList.pageExtent = marginRect.bottom - marginRect.top;

		// reduce the zoom until the pages fit the requested page counts
		while (true)
		{
			// Each pass builds a new block array, so ranges from a larger zoom never carry into
			// the next pass.
			int maxRows = 0, maxCols = 0;
			int total = 0;
			pageBlocks = new PageBlock[pageAreas.getAreaCount()];

			// register print titles with the axis lists.
			for (int i = 0; i < titleAreas.getAreaCount(); i++)
			{
				TArea a = titleAreas.getArea(i);
				if (a.isWholeRows())
					printPainter.m_rowList.setTitleRange(a.getRow1(), a.getNrRows());
				else if (a.isWholeCols())
					printPainter.m_colList.setTitleRange(a.getCol1(), a.getNrCols());
			}

			for (int i = 0; i < pageAreas.getAreaCount(); i++)
			{
				PageBlock offsets = pageBlocks[i];
				if (offsets == null)
				{
					offsets = new PageBlock();
					pageBlocks[i] = offsets;
				}

				// compute page ranges for columns and rows
				TArea a = pageAreas.getArea(i);
				try
				{
					// A CellException here becomes an AssertionError, so callers never see a
					// checked failure from pagination.
					paginateRange(printPainter.m_colList, offsets.colRanges, a.getCol1(), a.getCol2());
					paginateRange(printPainter.m_rowList, offsets.rowRanges, a.getRow1(), a.getRow2());
				}
				catch (CellException e)
				{
					throw new AssertionError("error in calculating print page count");
				}
				if (offsets.rowRanges.getSize() > maxRows) maxRows = offsets.rowRanges.getSize();
				if (offsets.colRanges.getSize() > maxCols) maxCols = offsets.colRanges.getSize();
				// A block prints every column range against every row range; for example, 3 column
				// ranges and 4 row ranges give 12 pages.
				offsets.pages = offsets.colRanges.getSize() * offsets.rowRanges.getSize();
				total += offsets.pages;
			}

			// A fit limit below 1 means that direction is unconstrained, and zoom 10 is the floor.
			// Example: with fit width 1, fit height 0 and 2 column pages, the test fails, the zoom
			// drops from 100 to 99 and the areas are paginated again.
			if (printPainter.zoom <= 10
					|| !sheet.printInfo.m_bFitToPage
					|| (sheet.printInfo.m_iFitHeight < 1 || maxRows <= sheet.printInfo.m_iFitHeight)
					&& (sheet.printInfo.m_iFitWidth < 1 || maxCols <= sheet.printInfo.m_iFitWidth))
			{
				pageCount = total;
				break;	// yes, it fits
			}

			printPainter.zoom--;
			printPainter.updateMetrics();
		}
	}

	/**
	* Creates a list of index ranges on the axis list, one range per page.
	* @param axisList the axis list to paginate.
	* @param cellPairs where the list of ranges is stored.
	* @param start the starting point
	* @param last the last point
	* */
	private void paginateRange(AxisList axisList, PairList cellPairs,
			int start, int last) throws CellException
	{
		// Requires 0 <= start <= last <= maxIndex; a bad range is a programming error, not a
		// CellException.
		if (start < 0 || last > axisList.maxIndex || start > last)
			throw new AssertionError();

		// Fixing the last index keeps each layout from running past the area's end.
		axisList.setLastIndex(last);

		while (start <= last)
		{
			// Hidden rows or columns are skipped, so a range never begins on one.
			if (!axisList.isVisible(start))
			{
				start++;
				continue;
			}

			// Layout starts at start and reports lastFitIndex, the last index that fits on one
			// page. Example: if columns 0 to 7 fit, the pair (0, 7) is stored and the next page
			// starts at column 8.
			axisList.setFirstIndex(start);
			axisList.layout();

			// add the new range
			cellPairs.addPair(axisList.firstCell.getIndex(), axisList.lastFitIndex);
			// Each page must cover at least the start index; otherwise the loop would never end.
			if (axisList.lastFitIndex < start)
				throw new AssertionError();	// must move to the right

			// continue after the last index that fits on the page.
			start = axisList.lastFitIndex + 1;
		}
	}

	// prints a page of the sheet followed by the overlays of that page.
	public int print(PaintContext dc, int pageIndex, int pageRefNum)
	{
		// select the current sheet of this printer into the underlying view
		// while printing, then restore the previous one.
		SSView view = printContext.getView();

		// lay out the view before printing.
		view.layoutView();
		// The sheet switch is in try/finally so the previous sheet comes back even if painting
		// throws.
		Sheet oldSheet = view.getSheet();
		view.setSheet(sheet);
		try
		{
			// printPage always returns 0 here, so the result does not report overlay problems.
			int rc = printPage(dc, pageIndex, pageRefNum);
			printOverlays(dc, pageIndex);
			return rc;
		}
		finally
		{
			view.setSheet(oldSheet);
		}
	}

	/**
	 * Overlays print in the order they were created in the constructor, after the page's cells.
	 */
	private void printOverlays(DeviceContextBase dc, int pageIndex)
	{
		for (Iterator iter = overlayPrinters.iterator(); iter.hasNext(); )
		{
			OverlayPrinter printer = (OverlayPrinter)iter.next();
			printer.print(dc, pageIndex);
		}
	}

	/**
	 * Draws a page.
	 * @param pageIndex the zero-based number of page.
	 * @param pageRefNum a display number for the page.
	 * */
	private int printPage(PaintContext dc, int pageIndex, int pageRefNum)
	{
		// Metrics are recomputed for this device context before selectBlock sets the axis ranges
		// that painting uses.
		computeMetrics(dc);
		selectBlock(pageIndex);

		// draw headers and footers
		int headerY = UnitConverter.inch2DevY(dc, sheet.printInfo.getHeaderMargin());
		// A negative header position is clamped to the page top; a footer position below the page
		// is capped at pageHeight.
		if (headerY < 0)
			headerY = 0;
		// Used as the total page count for the &N code.
		int numPages = printContext.getEndPage() + 1;
		drawHeaderFooterText(pageRect, true, headerY, sheet.printInfo.headerText, pageRefNum, numPages);
		int footerY;
		if ((footerY = pageHeight - UnitConverter.inch2DevY(dc, sheet.printInfo.getFooterMargin())) > pageHeight)
			footerY = pageHeight;
		drawHeaderFooterText(pageRect, false, footerY, sheet.printInfo.footerText, pageRefNum, numPages);

		// update the axis lists before painting.
		printPainter.updateLists(71);

		// Covers the laid-out cells from the origin up to one past each axis end position.
		IntRect clipRect = new IntRect(0, 0, printPainter.m_colList.endPos + 1, printPainter.m_rowList.endPos + 1);

		int offsetX = marginRect.left;
		int offsetY = marginRect.top;

		// Centering adds half the unused space. Example: client width 1000 and cells ending at 800
		// give a right edge of 801, which adds 99 to the left margin.
		if (sheet.printInfo.m_bHCenter)
			offsetX += (printPainter.clientRect.right - clipRect.right) / 2;
		if (sheet.printInfo.m_bVCenter)
			offsetY += (printPainter.clientRect.bottom - clipRect.bottom) / 2;

		// Moving the viewport origin to the margin corner lets the painter and frame draw from
		// 0,0.
		dc.setViewportOrg(offsetX, offsetY);

		// clip rectangle reported by getPrintClipRect, excluding headings.
		printClipRect.copy(clipRect);
		// Headings lie at the left and top of the printed area, so they are left out of the clip
		// reported to overlays.
		if (sheet.printInfo.isShowRowHeading())
			printClipRect.left = printPainter.m_colList.headingSize;
		if (sheet.printInfo.isShowColHeading())
			printClipRect.top = printPainter.m_rowList.headingSize;
		// draw visible sheet
		printPainter.paintSheet(	printPainter.clientRect.left, printPainter.clientRect.top,
				printPainter.clientRect.getWidth(), printPainter.clientRect.getHeight());

		// paint the frame around the printed cells
		if (sheet.printInfo.isShowGridLines() ||
				sheet.printInfo.isShowRowHeading() ||
				sheet.printInfo.isShowColHeading())
		{
			// The frame is four filled bars, one per edge, each about one border width thick and
			// split around the edge using the half-border sizes.
			int gridW = printPainter.borderX,
			gridH = printPainter.borderY;
			int halfGridW = printPainter.halfBorderX,
			halfGridH = printPainter.halfBorderY;

			// horizontal lines
			dc.blackness(	clipRect.left - gridW / 2,
					clipRect.top - gridH / 2,
					clipRect.right - clipRect.left + (gridW-halfGridW), gridH);
			dc.blackness(clipRect.left - gridW / 2,
					clipRect.bottom - halfGridH,
					clipRect.right - clipRect.left + (gridW-halfGridW), gridH);

			// vertical lines
			dc.blackness(	clipRect.left - gridW / 2,
					clipRect.top - gridH / 2,
					gridW, clipRect.bottom - clipRect.top + (gridH-halfGridH));

			dc.blackness(	clipRect.right - halfGridW,
					clipRect.top - gridH / 2,
					gridW, clipRect.bottom - clipRect.top + (gridH-halfGridH));
		}

		// the overlays print after the page, within its printed cells
		dc.clip(printClipRect);
		return 0;
	}

	// selects the block which is going to be printed.
	private void selectBlock(int pageIndex)
	{
		if (printPainter==null)
			throw new AssertionError();

		// find the page area that contains the page.
		int block;
		// Subtracts the page counts of earlier blocks. Example: with blocks of 4 and 6 pages, page
		// index 5 falls in block 1 as local page 1. pageIndex must be below pageCount.
		for (block = 0; pageIndex >= pageBlocks[block].pages; block++)
			pageIndex -= pageBlocks[block].pages;

		int colIndex, rowIndex;

		PageBlock coordSystem = pageBlocks[block];
		// Left to right moves across columns first: with 3 column ranges, local page 4 is column
		// range 1, row range 1. Otherwise rows come first: with 4 row ranges, page 5 is column
		// range 1, row range 1.
		if (sheet.printInfo.m_bLeftToRight)
		{
			colIndex = pageIndex % coordSystem.colRanges.getSize();
			rowIndex = pageIndex / coordSystem.colRanges.getSize();
		}
		else
		{
			colIndex = pageIndex / coordSystem.rowRanges.getSize();
			rowIndex = pageIndex % coordSystem.rowRanges.getSize();
		}

		IntPair range = coordSystem.colRanges.getPair(colIndex);
		printPainter.m_colList.setFirstIndex(range.first);
		printPainter.m_colList.setLastIndex(range.second);

		range = coordSystem.rowRanges.getPair(rowIndex);
		printPainter.m_rowList.setFirstIndex(range.first);
		printPainter.m_rowList.setLastIndex(range.second);
	}

	/**
	 * The rectangle is the page inset by headerGap, ending at the top margin for headers or
	 * starting at the bottom margin for footers; left, center and right images are drawn in that
	 * order.
	 */
	private void drawHeaderFooter(IntRect rect, boolean header, boolean hasImages, boolean centeredImage)
	{
		IntRect clipRect = new IntRect(	rect.left + headerGap, rect.top + headerGap,
				rect.right - headerGap, rect.bottom - headerGap);

		HeaderFooterShapes headerRelationships;
		PictureShape[] headerImages = new PictureShape[3];

		headerRelationships = sheet.getHeaderFooterShapes();

		if (header)
		{
			// header
			clipRect.bottom = marginRect.top;
			headerImages[0] = headerRelationships.get("LH");
			headerImages[1] = headerRelationships.get("CH");
			headerImages[2] = headerRelationships.get("RH");
			drawHeaderFooterImage(clipRect, headerImages, 0, centeredImage);
			drawHeaderFooterImage(clipRect, headerImages, 1, centeredImage);
			drawHeaderFooterImage(clipRect, headerImages, 2, centeredImage);
		}
		else
		{
			// footer
			clipRect.top = marginRect.bottom;
			headerImages[0] = headerRelationships.get("LF");
			headerImages[1] = headerRelationships.get("CF");
			headerImages[2] = headerRelationships.get("RF");
			drawHeaderFooterImage(clipRect, headerImages, 0, centeredImage);
			drawHeaderFooterImage(clipRect, headerImages, 1, centeredImage);
			drawHeaderFooterImage(clipRect, headerImages, 2, centeredImage);
		}
	}// drawHeaderFooter

	private void drawHeaderFooterImage(IntRect clipRect,
			PictureShape[] headerImages, int index, boolean centeredImage)
	{
		// Nothing is drawn when the shape has no image or no image data; the image size in points
		// is converted to device units.
		PictureShape headerImage = headerImages[index];
		if (headerImage != null && headerImage.hasImage())
		{
			int height, width;
			DeviceContextBase dc;

			dc = printPainter.getDC();
			ImageData imageData;
			imageData = headerImage.getImageObj();
			if (imageData == null)
				return;

			PictureImage image;
			image = new PictureImage(imageData.getImageBuf(),
					imageData.getFormat());

			Image awtImage = image.getAWTImage();
			width = UnitConverter.pts2DevX(dc, awtImage.getWidth(null));

			height = UnitConverter.pts2DevY(dc, awtImage.getHeight(null));

			int right, left;
			// center image
			if (index == 1 && centeredImage)
			{
				left = (clipRect.right + clipRect.left) / 2 - width / 2;
				right = (clipRect.right + clipRect.left) / 2 + width / 2;
				if (left > clipRect.left)
					clipRect.left = left;
				if (right < clipRect.right)
					clipRect.right = right;
			}
			else if (index == 0)
			{
				left = clipRect.left + width;
				right = clipRect.top + height;
				if (left < clipRect.right)
					clipRect.right = left;
				if (right < clipRect.bottom)
					clipRect.bottom = right;
			}
			else if (index == 2)
			{
				right = clipRect.bottom - height;
				left = clipRect.right - width;
				if (right > clipRect.top)
					clipRect.top = right;
				if (left > clipRect.left)
					clipRect.left = left;
			}

			dc.drawImage(image, clipRect);
		}
	}

	/**
	 * Section indexes into sectionBuffers and sectionFonts; text with no alignment code goes to
	 * the center.
	 */
	private static final int HS_ALIGN_LEFT = 0;
	private static final int HS_ALIGN_CENTER = 1;
	private static final int HS_ALIGN_RIGHT = 2;

	/**
	* Parses a header or footer specification and draws its left, center
	* and right sections.
	* */
	private void drawHeaderFooterText(IntRect rect, boolean header, int yPos, String spec, int pageRefNum, int numPages)
	{
		char c;
		int myValue;
		int align = HS_ALIGN_CENTER;

		boolean alignmentEnabled = true;
		boolean centerUsed = false;
		boolean pictureRequested = false;

		// Example: start page 3, page reference 5 and automatic numbering give page number 3;
		// otherwise the configured start number replaces the 1.
		int pageNumber	= pageRefNum
				- printContext.getStartPage()
				+ (sheet.printInfo.isAutoPageNumbering() ? 1 : sheet.printInfo.getStartPageNumber());

		StringParser parser = sheet.getBook().getGroup().getStringParser(spec);

		// Arrays are made once, but each call starts every section with an empty buffer and a copy
		// of the book's default font.
		if (sectionFonts==null)
		{
			sectionBuffers = new CharBuffer[3];
			sectionFonts = new FontRunList[3];
		}
		for (int i = 0; i < 3; i++)
		{
			sectionBuffers[i] = new CharBuffer();
			sectionFonts[i] = new FontRunList();
			sectionFonts[i].setFont((Font)sheet.getBook().getDefaultFont().clone(sheet.getBook().getNullCopyInfo()));
		}

		// Style state is cleared so codes from an earlier header or footer do not leak into this
		// one.
		pendingFont = null;
		lastFont = null;

		while ((c = parser.getNextChar())!='\0')
		{
			switch (c)
			{
			case '&':
				c = Character.toUpperCase(parser.getNextChar());

				switch (c)
				{
				// An ampersand followed by digits sets the font size, stored times 20: &12 gives a
				// height of 240.
				default:
					// try to read a point value, if present.
					parser.backup(); // undo 'c=uppercase(getNextChar())'
					if (parser.clipInt())
						if (alignmentEnabled)
							ensureFont().m_nHeight = parser.m_nInt * 20;
					break;

				case '\0':
					parser.backup(); // undo NULL
					break;

				// In &"name,style" the part before the comma sets the font name, and the part
				// before the closing quote sets the style; only the four style words shown are
				// recognized, without regard to case.
				case '"':
					{
						// font name and style: &"name,style"
						int start = parser.m_nNext;
						while ((c = parser.getNextChar()) != '\0')
						{
							if (c == ',')
							{
								if (alignmentEnabled)
									setFontName(parser.getString(start, parser.m_nNext - start - 1));
								start = parser.m_nNext;
							}
							else if (c == '"')
							{
								if (alignmentEnabled)
								{
									String style = parser.getString(start, parser.m_nNext - start - 1);
									if (style.equalsIgnoreCase("Regular"))
									{
										setBoldStyle(false);
										setItalicStyle(false);
									}
									else if (style.equalsIgnoreCase("Bold"))
									{
										setBoldStyle(true);
										setItalicStyle(false);
									}
									else if (style.equalsIgnoreCase("Italic"))
									{
										setBoldStyle(false);
										setItalicStyle(true);
									}
									else if (style.equalsIgnoreCase("Bold Italic"))
									{
										setBoldStyle(true);
										setItalicStyle(true);
									}
								}
								break;
							}
						}
					}
					continue;

				// After any text is appended in a section, font codes are ignored until the next
				// &L, &C or &R turns them back on.
				case '&':
					appendText(align, "&");
					alignmentEnabled = false;
					continue;	// don't repeat inner escape filtering

				// Left and right clear lastFont so style toggles start again from the default;
				// center keeps it.
				case 'L':
					alignmentEnabled = true;
					align = HS_ALIGN_LEFT;
					// revoke style for new alignment
					lastFont = null;
					continue;

				case 'C':
					alignmentEnabled = true;
					align = HS_ALIGN_CENTER;
					centerUsed = true;
					continue;	// don't clear lastFont

				case 'R':
					alignmentEnabled = true;
					align = HS_ALIGN_RIGHT;
					// revoke style for new alignment
					lastFont = null;
					continue;

				case 'B':
					// Toggles against the last applied font, or turns the style on when nothing
					// has been styled yet.
					if (alignmentEnabled)
						setBoldStyle(lastFont != null ? !lastFont.m_bBold : true);
					break;

				case 'O':
					// outline (not supported)
					break;

				case 'I':
					if (alignmentEnabled)
						setItalicStyle(lastFont != null ? !lastFont.m_bItalic : true);
					break;

				case 'U':
					if (alignmentEnabled)
						setUnderlineStyle(lastFont != null ? !lastFont.m_bUnderline : true);
					break;

				case 'E':
					// double underline (not supported)
					break;

				case 'S':
					if (alignmentEnabled)
						setStrikeoutStyle(lastFont != null ? !lastFont.m_bStrikeout : true);
					break;

				case 'X':
					// superscript (not supported)
					break;

				case 'Y':
					// subscript (not supported)
					break;

				// A signed number right after &P is added: page 3 with &P+2 prints 5.
				case 'P':
					c = parser.getNextCharWithoutAdvance();
					myValue = pageNumber;
					if ((c == '-' || c == '+') && parser.clipInt())
						myValue += parser.m_nInt;

					appendText(align, Integer.toString(myValue));
					alignmentEnabled = false;
					continue;

				case 'N':
					// total page count
					appendText(align, Integer.toString(numPages));
					break;

				case 'D':
				case 'T':
					{
						com.mirafen.util.DateTimeValue dt = new com.mirafen.util.DateTimeValue();

						ValueFormat valueFormat;
						// The date uses value format 14; the time uses the locale's preferred time
						// format. Both format the current moment as a number.
						if (c=='D')
						{
							dt.getDate(sheet.getBook().getGroup());
							dt.dateToNumber();
							valueFormat = sheet.getBook().getValueFormat(14);
						}
						else
						{
							dt.getTime(sheet.getBook().getGroup());
							dt.timeToNumber(true);
							valueFormat = sheet.getBook().getValueFormat(
									sheet.getBook().getGroup().getExtendedLocaleInfo().getPreferredTimeFormatIndex(false));
						}

						CellValue value = new CellValue();
						value.setValue(dt.m_nNumber);

						FormatOutput dcformat = new FormatOutput();
						valueFormat.format(sheet.getBook().getGroup(), value, dcformat);
						appendText(align, dcformat.toString());
					}
					alignmentEnabled = false;
					continue;

				case 'F':
					// workbook name
					appendText(align, sheet.getBook().getName());
					alignmentEnabled = false;
					continue;

				case 'A':
					appendText(align, sheet.getName());
					alignmentEnabled = false;
					continue;

				case 'G':
					// picture -- image is drawn following text
					pictureRequested = true;
					break;

				case 'K':
					{
						int p, tint = -1;
						int color = 0;

						p = parser.m_nNext;

						// Needs more than six characters left. It peeks two characters past the
						// start for a signed tint, rewinds, reads the color as hex or else
						// decimal, then moves to six characters past the start.
						if (parser.getNrCharsLeft() > 6)
						{
							parser.m_nNext += 2;
							c = parser.getNextCharWithoutAdvance();
							if ((c=='-' || c=='+') && parser.clipInt())
								tint = parser.m_nInt;
							parser.m_nNext = p;

							if (parser.clipHex())
								color = parser.m_nInt;
							else if (parser.clipInt())
								color = parser.m_nInt;
							parser.m_nNext = p + 6;	// forward to next font control sequence
						}

						if (tint != -1)
						{
							ColorTransformList colorMods = new ColorTransformList();
							if (tint > 0)
								colorMods.add(ColorTransform.TINT, tint / 255.0);
							else if (tint < 0)
								colorMods.add(ColorTransform.SHADE, Math.abs(tint) / 255.0);
						}

						// prepare color for current palette.
						Palette myPalette = sheet.getBook().getPalette();
						// The color is paired with the nearest index in the book's palette before
						// it is set on the pending font.
						ColorRef colorRef = new ColorRef(color, myPalette.getNearestPaletteIndex(color, 0));

						ensureFont().setColor(colorRef);
					}
					break;	// parser already advanced past the color
				case '+':
				case '-':
				case 'H':
				case 'Z':
					// not supported
					break;
				}

				break;

			// Any other character is appended as text to the current section.
			default:
				appendText(align, Character.toString(c));
				break;
			}
		}

		// draw the text of each non-empty section.
		for (int i = 0; i < 3; i++)
		{
			// Empty sections are skipped, so no text is drawn for them.
			if (sectionBuffers[i].getLength()==0)
				continue;

			// setup dimensions of the header/footer rectangle for writing
			// text.
			IntRect clipRect = new IntRect( rect.left + headerGap, rect.top + headerGap,
					rect.right - headerGap, rect.bottom - headerGap);

			// alignment flags for the left, center and right section
			long alignFlag = (	i==0 ? 1L :
				(i==1 ? 2L : 4L));

			if (header)
			{
				// header
				clipRect.top = yPos;
				alignFlag |= 0x10L;
			}
			else
			{
				clipRect.bottom = yPos;
				alignFlag |= 0x40L;
			}

			printPainter.dc.drawText(sectionBuffers[i], clipRect, alignFlag | 0x100L, sectionFonts[i]);
		}

		// Images are drawn after the text, inside the same header or footer band.
		drawHeaderFooter(rect, header, pictureRequested, centerUsed);

		// The parser came from the book's group and is returned to it once parsing is done.
		sheet.getBook().getGroup().release(parser);
	}

	private Font ensureFont()
	{
		// Built lazily from lastFont when present, so styles carry forward within a section;
		// otherwise it starts from the book's default font.
		if (pendingFont==null)
			if (lastFont==null)
				pendingFont = sheet.getBook().getDefaultFont().clone((com.mirafen.util.ComputeContext) null);
			else
				pendingFont = lastFont.clone((com.mirafen.util.ComputeContext) null);
		return pendingFont;
	}

	private void setBoldStyle(boolean bold)
	{
		ensureFont().setBold(bold);
	}

	private void setItalicStyle(boolean italic)
	{
		ensureFont().setItalic(italic);
	}

	private void setUnderlineStyle(boolean underline)
	{
		ensureFont().m_bUnderline = underline;
	}

	private void setStrikeoutStyle(boolean strikeout)
	{
		ensureFont().setStrikeout(strikeout);
	}

	private void setFontName(String fontName)
	{
		// A name of "-" leaves the current font name unchanged.
		if (fontName!=null && !fontName.equals("-"))
			ensureFont().setName(fontName);
	}

	private void appendText(int align, String text)
	{
		if (text!=null)
		{
			sectionBuffers[align].append(text);

			// A pending font covers only the text just appended: "cd" appended to "ab" gets a run
			// from 2 to 4. It then becomes lastFont and is cleared.
			if (pendingFont != null)
			{
				int charEnd = sectionBuffers[align].length();
				int charStart = charEnd - text.length();
				sectionFonts[align].setFont(pendingFont, charStart, text.length(), charEnd);
				lastFont = pendingFont;
				pendingFont = null;
			}
		}
	}

	/**
	 * All sizes are converted from points, or inches for the gap, into device units for this
	 * context; the margins are clamped to the page, the painter is bound to the context, and the
	 * axis page extents are set.
	 */
	private void computeMetrics(PaintContext dc)
	{
		// find margins rectangle
		headerGap = UnitConverter.inch2DevX(dc, 0.75);

		int pageWidth = UnitConverter.pts2DevX(dc, printContext.getPrintableWidth());
		this.pageHeight = UnitConverter.pts2DevY(dc, printContext.getPrintableHeight());

		pageRect.set(0, 0, pageWidth, pageHeight);

		marginRect.left = UnitConverter.pts2DevX(dc, printContext.getLeftMargin());
		marginRect.top = UnitConverter.pts2DevY(dc, printContext.getTopMargin());
		marginRect.right = pageWidth - UnitConverter.pts2DevX(dc, printContext.getRightMargin());
		marginRect.bottom = pageHeight - UnitConverter.pts2DevY(dc, printContext.getBottomMargin());

		// clip rectangle
		if (marginRect.left < 0) marginRect.left = 0;
		if (marginRect.top < 0) marginRect.top = 0;
		if (marginRect.right > pageWidth) marginRect.right = pageWidth;
		if (marginRect.bottom > pageHeight) marginRect.bottom = pageHeight;

		// bind printer to DeviceContextBase
		printPainter.bindDC(dc);
		printPainter.clientRect.right = printPainter.m_colList.pageExtent = marginRect.right - marginRect.left;
		printPainter.clientRect.bottom = printPainter.m_rowList.pageExtent = marginRect.bottom - marginRect.top;
	}

    /**
     * Casts to PaintContext and gives the same count as the PaintContext overload.
     */
    public int getNumPages(DeviceContextBase dc) {
        return getNumPages((PaintContext)dc);
    }
}
