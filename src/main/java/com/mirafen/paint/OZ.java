package com.mirafen.paint;

import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

/**
 * The name that the chart files give Extent: a width/height pair of ints. The chart objects load
 * it by this name for their pool of sizes.
 */
public class OZ extends Extent
{
	public OZ()
	{
	}

	public OZ(int cx, int cy)
	{
		super(cx, cy);
	}

	public CopyableNode newInstance(UndoContext context)
	{
		return new OZ();
	}
}
