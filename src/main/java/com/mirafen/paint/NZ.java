package com.mirafen.paint;

/**
 * The name that some files give Extent.
 */
public class NZ extends Extent {

	public NZ() {
	}

	public NZ(int cx, int cy) {
		super(cx, cy);
	}
}
