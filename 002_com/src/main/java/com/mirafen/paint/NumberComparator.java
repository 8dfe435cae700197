package com.mirafen.paint;

/**
 * The name that the path classes give Geometry.Arith.
 */
public final class NumberComparator extends Geometry.Arith {

	private NumberComparator() {
	}
}
