package com.mirafen.mvc;

import com.mirafen.paint.DeviceContextBase;

/**
 * Prints what an overlay view (such as the drawing layer) shows over a printed page.
 */
public interface OverlayPrinter {

	/** Paints the overlay's part of the page with the zero-based index into dc. */
	void print(DeviceContextBase dc, int pageIndex);
}
