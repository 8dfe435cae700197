package com.mirafen.paint;

import com.mirafen.util.CellGroup;

/**
 * Measures text in a font without a device context to paint on, such as for the widths of the
 * columns of a book that no view shows.
 */
public interface TextLayout {

	/** Selects the font, at the scale in percent, for the measures that follow. */
	void setFont(Font font, CellGroup group, int scale);

	/** The width of the character in pixels in the selected font. */
	int width(char c);

	/** Lets go of the selected font. */
	void releaseFont();
}
