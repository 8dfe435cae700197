/*
 * A mutable width/height pair in public fields that can be copied from another Extent.
 */
package com.mirafen.paint;

import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.UndoContext;

/**
 * An extent is a width/height pair.
 */

public class Extent extends ObjectBase
{
	public int cx;
	public int cy;

	public Extent()
	{
	}

	public Extent(int cx,int cy)
	{
		set(cx,cy);
	}

	public CopyableNode newInstance(UndoContext context)
	{
		// Returns a zero extent; its values come from a later copy call.
		return new Extent();
	}

	public void copy(ArrayValue value, UndoContext context)
	{
		copy((Extent)value);
	}

	public void copy(Extent ext)
	{
		set(ext.cx,ext.cy);
	}

	public void set(int cx,int cy)
	{
		this.cx = cx;
		this.cy = cy;
	}
}
