package app.peer;

import java.awt.Color;

/**
 * Tells a dark (inverted) color scheme from a light one by the window background.
 */
final class ColorSchemeUtil
{
	private ColorSchemeUtil()
	{
	}

	/**
	 * True when the window color is dark (its luminance below half), so that colors drawn for a
	 * light background have to be filtered to stay readable.
	 */
	static boolean needsFiltered( Color window )
	{
		if ( window == null )
			return false;
		int luminance = (299 * window.getRed() + 587 * window.getGreen() + 114 * window.getBlue()) / 1000;
		return luminance < 128;
	}
}
