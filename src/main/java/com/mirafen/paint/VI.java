package com.mirafen.paint;

/**
 * The name that some files give PolyPath.
 */
public class VI extends PolyPath {

	private static final long serialVersionUID = 1L;

	public VI() {
	}

	public VI(int count) {
		super(count);
	}
}
