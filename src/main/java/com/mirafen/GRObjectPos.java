package com.mirafen;

/**
 * The position of a drawing object on its sheet: the left, top, right and bottom edges of its
 * anchor, in the units that View.objectPosToPixels takes.
 */
public class GRObjectPos {

	private final double x1;
	private final double y1;
	private final double x2;
	private final double y2;

	public GRObjectPos(double x1, double y1, double x2, double y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	/** The left edge. */
	public double getX1() {
		return x1;
	}

	/** The top edge. */
	public double getY1() {
		return y1;
	}

	/** The right edge. */
	public double getX2() {
		return x2;
	}

	/** The bottom edge. */
	public double getY2() {
		return y2;
	}

	public String toString() {
		return "[" + x1 + "," + y1 + "," + x2 + "," + y2 + "]";
	}
}
