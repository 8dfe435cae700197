package com.mirafen.paint;

import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

/**
 * The font attributes of the workbook formats: a FontStyle whose owner gives the palette, copied
 * in the workbook's undo contexts.
 */
public class PaintAttributes extends FontFormat implements CopyableNode {

	public PaintAttributes(CacheInfo owner) {
		super(owner);
	}

	protected PaintAttributes(PaintAttributes source, UndoContext context) {
		super(source, context);
	}

	@Override
	public Copyable newInstance(ComputeContext context) {
		return new PaintAttributes(this, context instanceof UndoContext ? (UndoContext) context : null);
	}

	/** Sets the color from a color value: a palette index, or an RGB value. */
	public void setColor(int color) {
		if (Palette.isPaletteColor(color)) {
			setColorIndex(new ColorRef(color));
		} else {
			setColor(new ColorRef(color, false));
		}
	}

	/** Gives back spare memory; the attributes hold none beyond their values. */
	public void shrink() {
	}
}
