package com.mirafen.paint;

import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.UndoContext;

/*
 * Represents an x and y coordinate pair.
 */
public class LongPoint extends ObjectBase implements Cloneable{
	
	public long x;
	public long y;

	public LongPoint(){}
	public LongPoint(long x, long y) {
		set(x, y);
	}

	public CopyableNode newInstance(UndoContext si) {
		return new LongPoint();
	}
	public int compare(ArrayValue arrayValue) {
		// Any argument that is not a LongPoint fails the cast.
		LongPoint p2=(LongPoint) arrayValue;
		// The OR of both differences is zero only when each is zero, even if a subtraction wraps.
		// The result is 0 for equal and 1 otherwise, never an ordering.
		return ((p2.x-x) | (p2.y-y))==0 ? 0:1;
	}
	
	public void copy(ArrayValue source, UndoContext si) {
		copy((LongPoint)source);
	}
	
	/**
	 * @param lp
	 */
	public void copy(LongPoint lp) {
		x = lp.x;
		y = lp.y;
	}
	public void copy(CellPoint lp) {
		x = lp.x;
		y = lp.y;
	}
	public void offset(long offsetx, long offsety) {
		// The sums wrap silently on long overflow.
		this.x += offsetx;
		this.y += offsety;
	}
	
	public void set(long x, long y) {
		this.x = x;
		this.y = y;
	}
	/*
     * Returns a string representation of this object; useful for testing and debugging.
     * @return a string representation of this object;.
     */
    public String   toString( ) {
        return super.toString();
    }

}
