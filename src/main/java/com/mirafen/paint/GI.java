package com.mirafen.paint;

/**
 * The name that some files give IntRect.
 */
public class GI extends IntRect {

	public GI() {
	}

	public GI(int left, int top, int right, int bottom) {
		super(left, top, right, bottom);
	}
}
