package com.mirafen.mvc;

import app.sheet.ui.AwtDrawContext;

import com.mirafen.paint.DeviceContextBase;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.print.Pageable;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.attribute.PrintRequestAttributeSet;

/**
 * A print job of a view: it hands the pages of its source to a Java printer job, one device
 * context on the printer's graphics a page, under the source's lock. The adapters make one for a
 * print source (a sheet's printer); a printer that lays out its own page (a chart's) extends it
 * and is its own source, with its page setup in the print info.
 */
public class PrintJob implements PrintSource, Printable, Pageable {

	private static final int TWIPS_PER_POINT = 20;
	private static final int POINTS_PER_INCH = 72;

	private final ViewAdapter adapter;
	/** The view or host that prints through this job. */
	private final Object host;
	private final PrintInfo printInfo;
	private final boolean preview;
	/** The Java printer job to print with; a new one is taken when null. */
	private final Object canvas;
	private final PrintSource source;
	private Throwable failure;
	/** The printer's page, on which the source puts the paper of each of its pages. */
	private PageFormat printerPage;

	/** A job for the source's pages, made by the view's adapter. */
	public PrintJob(PrintSource source, ViewAdapter adapter, Object canvas) {
		this.source = source;
		this.adapter = adapter;
		this.host = source;
		this.printInfo = null;
		this.preview = false;
		this.canvas = canvas;
	}

	/** A job that is its own source: the subclass counts and paints the pages. */
	public PrintJob(ViewAdapter adapter, Object host, PrintInfo printInfo, boolean preview, Object canvas) {
		this.source = this;
		this.adapter = adapter;
		this.host = host;
		this.printInfo = printInfo;
		this.preview = preview;
		this.canvas = canvas;
	}

	private boolean delegates() {
		return source != this;
	}

	public int getNumPages(DeviceContextBase context) {
		return delegates() ? source.getNumPages(context) : 1;
	}

	/** Paints the page; a subclass paints its own page first and then calls this. */
	public void print(DeviceContextBase context, int page) {
		if (delegates()) {
			source.print(context, page);
		}
	}

	/** The paper and the margins of the print info, or those of the source. */
	public void getPageFormat(int page, PageFormat pageFormat) {
		if (delegates()) {
			source.getPageFormat(page, pageFormat);
		} else if (printInfo != null) {
			Paper paper = new Paper();
			double width = printInfo.getWidth() / (double) TWIPS_PER_POINT;
			double height = printInfo.getHeight() / (double) TWIPS_PER_POINT;
			paper.setSize(width, height);
			boolean landscape = printInfo.isLandscape();
			double left = (landscape ? printInfo.getTopMargin() : printInfo.getLeftMargin()) * 72;
			double top = (landscape ? printInfo.getRightMargin() : printInfo.getTopMargin()) * 72;
			double right = (landscape ? printInfo.getBottomMargin() : printInfo.getRightMargin()) * 72;
			double bottom = (landscape ? printInfo.getLeftMargin() : printInfo.getBottomMargin()) * 72;
			paper.setImageableArea(left, top, width - left - right,
				height - top - bottom);
			pageFormat.setPaper(paper);
			pageFormat.setOrientation(printInfo.isLandscape() ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
		}
	}

	public void getLock() {
		if (delegates()) {
			source.getLock();
		} else if (adapter != null) {
			adapter.getLock();
		}
	}

	public void releaseLock() {
		if (delegates()) {
			source.releaseLock();
		} else if (adapter != null) {
			adapter.releaseLock();
		}
	}

	public void finished(Throwable exception) {
		failure = exception;
		if (delegates()) {
			source.finished(exception);
		}
	}

	/** The margins and the paper, in points, with the paper as it lies. */
	public double getLeftMargin() {
		return printInfo != null ? printInfo.getLeftMargin() * 72 : 0;
	}

	public double getRightMargin() {
		return printInfo != null ? printInfo.getRightMargin() * 72 : 0;
	}

	public double getTopMargin() {
		return printInfo != null ? printInfo.getTopMargin() * 72 : 0;
	}

	public double getBottomMargin() {
		return printInfo != null ? printInfo.getBottomMargin() * 72 : 0;
	}

	public double getPaperWidth() {
		if (printInfo == null) {
			return 0;
		}
		return (printInfo.isLandscape() ? printInfo.getHeight() : printInfo.getWidth()) / (double) TWIPS_PER_POINT;
	}

	public double getPaperHeight() {
		if (printInfo == null) {
			return 0;
		}
		return (printInfo.isLandscape() ? printInfo.getWidth() : printInfo.getHeight()) / (double) TWIPS_PER_POINT;
	}

	public static int convertPointstoTwips(double points) {
		return (int) Math.round(points * TWIPS_PER_POINT);
	}

	/**
	 * Prints every page: with showDialog the user first picks the printer and may cancel. The
	 * source hears finished when the job ends, with the failure if there was one.
	 *
	 * @param wait kept for the callers; the Java printer job prints before it returns
	 */
	public void filePrint(boolean showDialog, boolean wait) {
		filePrint(showDialog, wait, null);
	}

	public void filePrint(boolean showDialog, boolean wait, PrintRequestAttributeSet attributes) {
		PrinterJob job = canvas instanceof PrinterJob ? (PrinterJob) canvas : PrinterJob.getPrinterJob();
		printerPage = job.defaultPage();
		job.setPageable(this);
		try {
			boolean go = !showDialog || (attributes != null ? job.printDialog(attributes) : job.printDialog());
			if (go) {
				if (attributes != null) {
					job.print(attributes);
				} else {
					job.print();
				}
			}
			finished(null);
		} catch (PrinterException e) {
			finished(e);
		}
	}

	/**
	 * A device context on the graphics of a page. A printer job's graphics measure in points, 72
	 * to the inch, whatever the printer's own resolution.
	 */
	private AwtDrawContext printContext(Graphics graphics) {
		AwtDrawContext dc = new AwtDrawContext();
		dc.init(null, graphics, adapter, true, adapter != null ? adapter.getGroup() : null);
		dc.setPixelRes(POINTS_PER_INCH, POINTS_PER_INCH);
		return dc;
	}

	/**
	 * The number of pages, counted by the source on a printing device context (a scratch image
	 * stands for the printer's page until the printer hands its graphics to print).
	 */
	@Override
	public int getNumberOfPages() {
		Graphics scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		AwtDrawContext dc = printContext(scratch);
		getLock();
		try {
			return getNumPages(dc);
		} finally {
			dc.dispose();
			releaseLock();
			scratch.dispose();
		}
	}

	/** The printer's page with the paper and margins that the source gives the page. */
	@Override
	public PageFormat getPageFormat(int pageIndex) {
		PageFormat format = (PageFormat) (printerPage != null ? printerPage : new PageFormat()).clone();
		getLock();
		try {
			getPageFormat(pageIndex, format);
		} finally {
			releaseLock();
		}
		return format;
	}

	@Override
	public Printable getPrintable(int pageIndex) {
		return this;
	}

	/** Paints one page on the printer's graphics; NO_SUCH_PAGE past the last one. */
	@Override
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
		AwtDrawContext dc = printContext(graphics);
		getLock();
		try {
			if (pageIndex >= getNumPages(dc)) {
				return NO_SUCH_PAGE;
			}
			graphics.translate((int) pageFormat.getImageableX(), (int) pageFormat.getImageableY());
			print(dc, pageIndex);
			return PAGE_EXISTS;
		} finally {
			dc.dispose();
			releaseLock();
		}
	}
}
