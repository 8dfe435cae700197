package com.mirafen.paint;

/**
 * The name that some files give IntRect.
 */
public class Rect extends IntRect {

	public Rect() {
	}

	public Rect(int left, int top, int right, int bottom) {
		super(left, top, right, bottom);
	}
}
