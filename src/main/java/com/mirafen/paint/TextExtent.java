package com.mirafen.paint;

/**
 * The size that a text takes when drawn: its width cx and height cy in device units.
 */
public class TextExtent {

	public int cx;
	public int cy;

	public TextExtent() {
	}

	public TextExtent(int cx, int cy) {
		this.cx = cx;
		this.cy = cy;
	}
}
