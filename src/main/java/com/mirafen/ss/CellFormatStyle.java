package com.mirafen.ss;

import com.mirafen.drawing.DrawingStyle;
import com.mirafen.paint.FontFormat;

/**
 * A cell format style made of alignment, font, property and protection
 * sections. */
public interface CellFormatStyle extends DrawingStyle
{
	/**
	 * Returns the alignment-related format information of this format style.
	 * @return The alignment-related format information of this style object.
	 */
	public abstract CellFormatting align();

	/**
	 * Returns the font of this format style.
	 * @return The font of this format style.
	 */
	public abstract FontFormat font();

	/**
	 * Returns the miscellaneous formatting properties of this format style.
	 * @return The miscellaneous formatting properties of this format style.
	 */
	public abstract com.mirafen.spreadsheet.PlaceableObject properties();

	/**
	 * Returns the protection section of this cell format style.
	 * @return The protection section of this cell format style.
	 */
	public abstract ShapeProtection protection();
}
