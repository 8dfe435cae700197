package com.mirafen.paint;

/**
 * The name that some files give ColorRef.
 */
public class ColorValue extends ColorRef {

	public ColorValue(int index) {
		super(index);
	}

	public ColorValue(int rgb, int index) {
		super(rgb, index);
	}
}
