package com.mirafen.paint;

import com.mirafen.util.ComputeContext;

/**
 * The name that the cell formats give the font attributes of a format.
 */
public class FontFormat extends FontAttributes {

	public FontFormat(PaletteProvider owner) {
		super(owner);
	}

	protected FontFormat(FontFormat source, ComputeContext context) {
		super(source, context);
	}
}
