package com.mirafen.paint;

/**
 * The name that some files give Bounds.
 */
public class KZ extends Bounds {


	public KZ() {
	}

	public KZ(int x, int y, int width, int height) {
		super(x, y, width, height);
	}

	public KZ(Bounds other) {
		super(other);
	}
}
