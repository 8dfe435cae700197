package com.mirafen.paint;

/**
 * The name that some files give ColorRef.
 */
public class IZ extends ColorRef {

	public IZ(int index) {
		super(index);
	}

	public IZ(int rgb, int index) {
		super(rgb, index);
	}
}
