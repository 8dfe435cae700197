/*
 * Adds copying to its superclass: newInstance builds a SheetPainter from this one through the
 * protected copy constructor, and copy only passes through to the superclass.
 */
package com.mirafen.ss;

import com.mirafen.paint.V_2;
import com.mirafen.paint.Y_2;
import com.mirafen.util.EB;
import com.mirafen.util.JI;
import com.mirafen.util.W_2;

public class SheetPainter extends V_2 implements IS
{
	protected SheetPainter(SheetPainter source, JI copyInfo)
	{
		super(source, copyInfo);
	}

	public SheetPainter(Y_2 source)
	{
		super(source);
	}

	public EB newInstance(JI copyInfo)
	{
		return new SheetPainter(this, copyInfo);
	}

	public void copy(W_2 source, JI copyInfo)
	{
		super.copy(source, copyInfo);
	}
}
