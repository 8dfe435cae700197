package com.mirafen.paint;

/**
 * The name that some files give Bounds.
 */
public class LZ extends Bounds {


	public LZ() {
	}

	public LZ(int x, int y, int width, int height) {
		super(x, y, width, height);
	}

	public LZ(Bounds other) {
		super(other);
	}
}
