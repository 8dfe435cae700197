package com.mirafen.paint;

/**
 * The name that the path classes give Geometry.Arith.
 */
public final class NumberComparator extends Geometry.Arith {

	private NumberComparator() {
	}

	/**
	 * -1, 0 or 1 as a is below, equal to or above b; NaN compares equal to anything.
	 */
	public static int compare(double a, double b) {
		return a < b ? -1 : a > b ? 1 : 0;
	}
}
