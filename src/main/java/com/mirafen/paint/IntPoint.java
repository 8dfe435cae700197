package com.mirafen.paint;

import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;

/**
 * A point, or a size, of int coordinates.
 */
public class IntPoint extends java.awt.Point implements Copyable {

	private static final long serialVersionUID = 1L;

	public IntPoint() {
	}

	public IntPoint(int x, int y) {
		super(x, y);
	}

	public IntPoint(IntPoint other) {
		super(other.x, other.y);
	}

	public void set(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void copy(IntPoint other) {
		set(other.x, other.y);
	}

	public void copy(IntPoint other, ComputeContext context) {
		copy(other);
	}

	/** A point at 0,0 of the same class. */
	@Override
	public Copyable newInstance(ComputeContext context) {
		IntPoint p = (IntPoint) clone();
		p.set(0, 0);
		return p;
	}

	@Override
	public void copy(CopySource source, ComputeContext context) {
		copy((IntPoint) source);
	}

	/** True when both coordinates are 0. */
	public boolean isEmpty() {
		return x == 0 && y == 0;
	}
}
