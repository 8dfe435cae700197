package com.mirafen.paint;

/**
 * The name that some files give ColorRef.
 */
public class IndexedColor extends ColorRef {

	public IndexedColor(int index) {
		super(index);
	}

	public IndexedColor(int rgb, int index) {
		super(rgb, index);
	}
}
