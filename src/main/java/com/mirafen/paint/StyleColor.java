package com.mirafen.paint;

/**
 * The name that some files give ColorRef.
 */
public class StyleColor extends ColorRef {

	public StyleColor(int index) {
		super(index);
	}

	public StyleColor(int rgb, int index) {
		super(rgb, index);
	}
}
