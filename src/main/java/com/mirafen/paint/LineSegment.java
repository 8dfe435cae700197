/*
 * A line segment between two integer points, with point-on-line testing, bounding box and
 * coordinate extremes.
 */
package com.mirafen.paint;

import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.UndoContext;

public class LineSegment extends ObjectBase
{
	public int x1;
	public int y1;
	public int x2;
	public int y2;

	public CopyableNode newInstance(UndoContext context)
	{
		return new LineSegment();
	}

	public void copy(ArrayValue value, UndoContext context)
	{
		super.copy(value,context);
		LineSegment l = (LineSegment)value;
		x1 = l.x1;
		y1 = l.y1;
		x2 = l.x2;
		y2 = l.y2;
	}

	public boolean contains(int X, int Y)
	{
		// The hit test is delegated to Geometry.Arith.isPointOnLine with both endpoints.
		return Geometry.Arith.isPointOnLine(x1,y1,x2,y2,X,Y);
	}

	public Bounds getBounds(Bounds b)
	{
		// Fills the caller's Bounds with the smaller corner and absolute sizes; for example
		// (10,5)-(2,8) gives x 2, y 5, width 8 and height 3.
		b.setBounds(Geometry.Arith.min(x1,x2),Geometry.Arith.min(y1,y2),
			Math.abs(x2-x1),Math.abs(y2-y1));
		return b;
	}

	public int maxX()
	{
		return Geometry.Arith.max(x1,x2);
	}

	public int maxY()
	{
		return Geometry.Arith.max(y1,y2);
	}

	public int minX()
	{
		return Geometry.Arith.min(x1,x2);
	}

	public int minY()
	{
		return Geometry.Arith.min(y1,y2);
	}

	public void set(int x1,int y1,int x2,int y2)
	{
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	public void set(CellPoint p1,CellPoint p2)
	{
		x1 = p1.x;
		y1 = p1.y;
		x2 = p2.x;
		y2 = p2.y;
	}

}
