package com.mirafen.paint;

/**
 * The name that some files give ColorRef.
 */
public class ColorSpec extends ColorRef {

	public ColorSpec(int index) {
		super(index);
	}

	public ColorSpec(int rgb, int index) {
		super(rgb, index);
	}
}
