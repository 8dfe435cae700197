package com.mirafen.paint;

/**
 * A polygon of int coordinates, as java.awt.Polygon, that can also be made with a given number of
 * points for the caller to fill in.
 */
public class Polygon extends java.awt.Polygon {

	private static final long serialVersionUID = 1L;

	public Polygon() {
	}

	/** A polygon of count points, all at 0,0, whose coordinates the caller sets. */
	public Polygon(int count) {
		super(new int[count], new int[count], count);
	}

	public Polygon(int[] xpoints, int[] ypoints, int npoints) {
		super(xpoints, ypoints, npoints);
	}

	/** The smallest rectangle that holds all the points. */
	@Override
	public Bounds getBounds() {
		java.awt.Rectangle r = super.getBounds();
		return new Bounds(r.x, r.y, r.width, r.height);
	}
}
