package com.mirafen.paint;

/**
 * A size in long units, such as the size of a picture in EMUs: width cx and height cy.
 */
public class LongSize {

	public long cx;
	public long cy;

	public LongSize() {
	}

	public LongSize(long cx, long cy) {
		this.cx = cx;
		this.cy = cy;
	}
}
