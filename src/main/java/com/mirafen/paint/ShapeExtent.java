package com.mirafen.paint;

/**
 * The name that some files give Extent.
 */
public class ShapeExtent extends Extent {

	public ShapeExtent() {
	}

	public ShapeExtent(int cx, int cy) {
		super(cx, cy);
	}
}
