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

	/** Maps the point in place. */
	public void transform(IntPoint point) {
		java.awt.geom.Point2D.Double p = new java.awt.geom.Point2D.Double(point.x, point.y);
		transform(p, p);
		point.set((int) Math.round(p.x), (int) Math.round(p.y));
	}

	/** Takes the mapping of the other matrix. */
	public void copy(AffineTransform other) {
		setTransform(other);
	}
}
