/*
 * Declares per-edge border operations for a property holder: clearing one edge or all of them,
 * reading an edge's color, color index and line style, and setting a style alone or together with
 * a color or a color index. Edges are chosen with EProperty constants and line styles with EStyle
 * constants, and both are thin wrappers around a short code.
 */
package com.mirafen.ss;

public interface BorderSettings extends com.mirafen.util.PropertyHolder {
	public final EProperty eBorderBottom = new EProperty((short) 0);
	public final EProperty eBorderDiagDown = new EProperty((short) 1);
	public final EProperty eBorderDiagUp = new EProperty((short) 1);
	public final EProperty eBorderInsideHoriz = new EProperty((short) 2);
	public final EProperty eBorderInsideVert = new EProperty((short) 3);
	public final EProperty eBorderLeft = new EProperty((short) 4);
	public final EProperty eBorderRight = new EProperty((short) 5);
	public final EProperty eBorderTop = new EProperty((short) 6);

	/**
	 * Selects an edge. The short passed in goes to the PropertyHolder.EProperty base, while
	 * positions come from the counter below.
	 */
	public final static class EProperty extends com.mirafen.util.PropertyHolder.EProperty {
		public EProperty(short i) {
			super(i);
		}

		/**
		 * Every EProperty instance shares this counter, so positions are handed out in call order
		 * across all edges rather than per edge, starting from 0.
		 */
		private static int nextIndex = 0;

		@Override
		public int getNextPosition() {
			return nextIndex++;
		}
	}

	//
	// Border Style
	//
	public final EStyle eBorderNone = new EStyle((short) 0);
	public final EStyle eBorderThin = new EStyle((short) 1);
	public final EStyle eBorderMedium = new EStyle((short) 2);
	public final EStyle eBorderDashed = new EStyle((short) 3);
	public final EStyle eBorderDotted = new EStyle((short) 4);
	public final EStyle eBorderThick = new EStyle((short) 5);
	public final EStyle eBorderDouble = new EStyle((short) 6);
	public final EStyle eBorderHair = new EStyle((short) 7);
	public final EStyle eBorderMediumDashed = new EStyle((short) 8);
	public final EStyle eBorderDashDot = new EStyle((short) 9);
	public final EStyle eBorderMediumDashDot = new EStyle((short) 10);
	public final EStyle eBorderDashDotDot = new EStyle((short) 11);
	public final EStyle eBorderMediumDashDotDot = new EStyle((short) 12);
	public final EStyle eBorderSlantedDashDot = new EStyle((short) 13);

	/**
	 * Holds a line-style code from 0 to 13, as listed above. It adds nothing to ShortEnum except a
	 * distinct type.
	 */
	public final static class EStyle extends com.mirafen.util.ShortEnum {
		public EStyle(short i) {
			super(i);
		}
	}

	public void clear(EProperty e);

	public void clearAll();

	public int getColor(EProperty e);

	public int getColorIndex(EProperty e);

	public EStyle getStyle(EProperty e);

	public boolean isColorIndex(EProperty e);

	public void setStyleAndColor(EProperty e, EStyle nStyle, int nColor);

	public void setStyle(EProperty e, EStyle nStyle);

	public void setStyleAndColorIndex(EProperty e, EStyle nStyle, int nColor);
}
