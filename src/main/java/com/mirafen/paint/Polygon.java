package com.mirafen.paint;

/**
 * A polygon of int coordinates, kept as java.awt.Polygon keeps them (npoints, xpoints, ypoints),
 * that can also be made with a given number of points for the caller to fill in. Its own class:
 * its bounds are a paint.Bounds.
 */
public class Polygon implements Cloneable {

	/** The number of points. */
	public int npoints;
	public int[] xpoints;
	public int[] ypoints;

	public Polygon() {
		xpoints = new int[4];
		ypoints = new int[4];
	}

	/** A polygon of count points, all at 0,0, whose coordinates the caller sets. */
	public Polygon(int count) {
		this(new int[count], new int[count], count);
	}

	public Polygon(int[] xpoints, int[] ypoints, int npoints) {
		if (npoints > xpoints.length || npoints > ypoints.length)
			throw new IndexOutOfBoundsException("npoints > xpoints.length || npoints > ypoints.length");
		if (npoints < 0)
			throw new NegativeArraySizeException("npoints < 0");
		this.npoints = npoints;
		this.xpoints = java.util.Arrays.copyOf(xpoints, npoints);
		this.ypoints = java.util.Arrays.copyOf(ypoints, npoints);
	}

	/** No points. */
	public void reset() {
		npoints = 0;
	}

	public void addPoint(int x, int y) {
		if (npoints >= xpoints.length || npoints >= ypoints.length) {
			int size = Math.max(4, npoints * 2);
			xpoints = java.util.Arrays.copyOf(xpoints, size);
			ypoints = java.util.Arrays.copyOf(ypoints, size);
		}
		xpoints[npoints] = x;
		ypoints[npoints] = y;
		npoints++;
	}

	public void translate(int dx, int dy) {
		for (int i = 0; i < npoints; i++) {
			xpoints[i] += dx;
			ypoints[i] += dy;
		}
	}

	/** Whether the point lies inside the polygon (even-odd rule, as java.awt.Polygon decides). */
	public boolean contains(int x, int y) {
		return npoints > 2 && new java.awt.Polygon(xpoints, ypoints, npoints).contains(x, y);
	}

	/** The smallest rectangle that holds all the points. */
	public Bounds getBounds() {
		if (npoints == 0)
			return new Bounds();
		int left = xpoints[0], top = ypoints[0], right = left, bottom = top;
		for (int i = 1; i < npoints; i++) {
			left = Math.min(left, xpoints[i]);
			right = Math.max(right, xpoints[i]);
			top = Math.min(top, ypoints[i]);
			bottom = Math.max(bottom, ypoints[i]);
		}
		return new Bounds(left, top, right - left, bottom - top);
	}

	/** The same points as a java.awt.Polygon, for the AWT drawing calls. */
	public java.awt.Polygon toAwtPolygon() {
		return new java.awt.Polygon(xpoints, ypoints, npoints);
	}

	@Override
	public Object clone() {
		try {
			Polygon copy = (Polygon) super.clone();
			copy.xpoints = xpoints.clone();
			copy.ypoints = ypoints.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}
}
