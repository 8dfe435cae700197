package com.mirafen.paint;

/**
 * The name that some files give TransformMatrix.
 */
public class RZ extends TransformMatrix {

	private static final long serialVersionUID = 1L;
}
