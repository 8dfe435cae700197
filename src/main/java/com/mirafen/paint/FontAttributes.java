package com.mirafen.paint;

import com.mirafen.util.ComputeContext;

/**
 * The name that the cell styles give FontStyle: the font attributes of a format.
 */
public class FontAttributes extends FontStyle {

	public FontAttributes(PaletteProvider owner) {
		super(owner);
	}

	protected FontAttributes(FontAttributes source, ComputeContext context) {
		super(source, context);
	}
}
