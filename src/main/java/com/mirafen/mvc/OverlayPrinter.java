package com.mirafen.mvc;

import com.mirafen.paint.DC;

/**
 * Prints what an overlay view (such as the drawing layer) shows over a printed page.
 */
public interface OverlayPrinter {

	/** Paints the overlay's part of the page with the zero-based index into dc. */
	void print(DC dc, int pageIndex);
}
