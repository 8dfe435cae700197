package com.mirafen.paint;

import com.mirafen.util.ComputeContext;

/**
 * A point, or a size, of int coordinates.
 */
public class IntPoint extends java.awt.Point {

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

	/** True when both coordinates are 0. */
	public boolean isEmpty() {
		return x == 0 && y == 0;
	}
}
