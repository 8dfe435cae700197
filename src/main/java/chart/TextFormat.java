package chart;

import com.mirafen.paint.CellTextFormat;
import com.mirafen.paint.DeviceContextBase;

/**
 * The text style and the layout flags one level of axis labels is sized and drawn with: the
 * labels' own style on the first level, a copy of it (derived, with its own orientation) on the
 * deeper ones.
 */
public class TextFormat
{
	private CellTextFormat style;
	private CellTextFormat derived;
	/** DeviceContextBase text flags: how the text is fitted to its box (width first, height first). */
	private long flags = DeviceContextBase.CALCWIDTHTHENHEIGHT | DeviceContextBase.CALCHEIGHTTHENWIDTH;

	/** Uses that style as it is. */
	public void setTextStyle(CellTextFormat textStyle)
	{
		style = textStyle;
	}

	/** Uses a copy of that style, which the caller may change; returns the copy. */
	public CellTextFormat deriveTextStyle(CellTextFormat textStyle)
	{
		if (derived == null)
			derived = new CellTextFormat();
		derived.copy(textStyle, null);
		style = derived;
		return derived;
	}

	public CellTextFormat getTextStyle()
	{
		return style;
	}

	public CellTextFormat getStyle()
	{
		return style;
	}

	public long getFlags()
	{
		return flags;
	}

	/** Sets or clears those flags. */
	public void setFlags(long mask, boolean on)
	{
		if (on)
			flags |= mask;
		else
			flags &= ~mask;
	}
}
