package com.mirafen.drawing;

import com.mirafen.paint.PaletteProvider;

/**
 * Provides access to a DrawingGroup.
 */
public interface DrawingGroupProvider extends PaletteProvider
{
	/**
	 * Returns the drawing group this object gives access to.
	 */
	public DrawingGroup getDrawingGroup();
}
