package com.mirafen.paint;

/**
 * The name that some files give IntRect.
 */
public class EdgeOffsets extends IntRect {

	public EdgeOffsets() {
	}

	public EdgeOffsets(int left, int top, int right, int bottom) {
		super(left, top, right, bottom);
	}

	public EdgeOffsets(IntRect other) {
		super(other);
	}

	public EdgeOffsets clone() {
		return (EdgeOffsets) super.clone();
	}
}
