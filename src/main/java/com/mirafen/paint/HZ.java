package com.mirafen.paint;

/**
 * The name that some files give IntRect.
 */
public class HZ extends IntRect {

	public HZ() {
	}

	public HZ(int left, int top, int right, int bottom) {
		super(left, top, right, bottom);
	}

	public HZ(IntRect other) {
		super(other);
	}

	public HZ clone() {
		return (HZ) super.clone();
	}
}
