package com.mirafen.mvc;

import com.mirafen.paint.DeviceContextBase;

import java.awt.print.PageFormat;

/**
 * What a print job prints: it counts and paints the pages, under the lock of the source, and hears
 * when the job has finished.
 */
public interface PrintSource {

	/** The number of pages, measured with the device context of the printer. */
	int getNumPages(DeviceContextBase context);

	/** Paints the page, from 0. */
	void print(DeviceContextBase context, int page);

	/** Writes the paper and margins of the page into the format. */
	void getPageFormat(int page, PageFormat pageFormat);

	void getLock();

	void releaseLock();

	/** Called when the job has ended; exception is the failure that ended it, or null. */
	void finished(Throwable exception);
}
