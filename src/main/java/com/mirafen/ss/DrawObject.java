/*
 * Gives FontStyle the UnderlineStyles type without adding behaviour, so each constructor and copy
 * call passes straight up to FontStyle.
 */
package com.mirafen.ss;

import com.mirafen.paint.FontStyle;
import com.mirafen.paint.PaletteProvider;
import com.mirafen.spreadsheet.UnderlineStyles;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopySource;

/**
 * @exclude
 *
 */
public class DrawObject
	extends FontStyle
	implements UnderlineStyles
{
	/**
	 * newInstance builds through this constructor, handing the source and context to FontStyle
	 * unchanged.
	 */
	protected DrawObject(DrawObject source, ComputeContext context)
	{
		super(source, context);
	}

	public DrawObject(PaletteProvider paletteProvider)
	{
		super(paletteProvider);
	}

	/**
	 * DrawObject declares no fields, so copying and new instances rest wholly on FontStyle.
	 */
	public Copyable newInstance(ComputeContext context)
	{
		// The result is a DrawObject, so a copy keeps the UnderlineStyles type.
		return new DrawObject(this, context);
	}

	public void copy(CopySource source, ComputeContext context)
	{
		super.copy(source, context);
	}

}
