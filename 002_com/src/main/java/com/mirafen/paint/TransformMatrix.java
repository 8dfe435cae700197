package com.mirafen.paint;

import java.awt.geom.AffineTransform;

/**
 * The mapping from drawing coordinates to device coordinates of a device context.
 */
public class TransformMatrix extends AffineTransform {

	private static final long serialVersionUID = 1L;

	public TransformMatrix() {
	}

	public TransformMatrix(AffineTransform other) {
		super(other);
	}

	/** Takes the mapping of the other matrix. */
	public void copy(AffineTransform other) {
		setTransform(other);
	}
}
