package com.mirafen.paint;

import com.mirafen.util.ArrayValue;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.UndoContext;

/**
 * How a closed figure is filled: the common face of brushes and of the fill formats of shapes,
 * that a device context paints with.
 */
public abstract class FillStyle extends ObjectBase implements Copyable {

	@Override
	public Copyable newInstance(ComputeContext context) {
		return (Copyable) newInstance(context instanceof UndoContext ? (UndoContext) context : null);
	}

	@Override
	public void copy(CopySource source, ComputeContext context) {
		copy((ArrayValue) source, context instanceof UndoContext ? (UndoContext) context : null);
	}

	public abstract boolean isHollow();

	public abstract boolean isSolid();

	public abstract boolean isPattern();

	public abstract boolean isGradient();

	public abstract boolean isTexture();

	public abstract boolean isNamedTexture();

	public abstract void setSolid();

	/** Swaps the fill and pattern colors. */
	public abstract void invert();

	public abstract int getFillColor();

	public abstract int getPatternColor();

	/** Sets the fill color; false when it was already that color. */
	public abstract boolean setFillColor(int color);

	/** Sets the pattern color; false when it was already that color. */
	public abstract boolean setPatternColor(int color);
}
