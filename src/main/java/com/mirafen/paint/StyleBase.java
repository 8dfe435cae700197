package com.mirafen.paint;

/**
 * A fill style that can take the settings of another style of its kind.
 */
public abstract class StyleBase extends FillStyle {

	/** Takes the settings of the source when it is of the same kind; other styles are ignored. */
	public abstract void copy(StyleBase source);
}
