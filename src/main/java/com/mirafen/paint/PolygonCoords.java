package com.mirafen.paint;

/**
 * The outline of a part of an image map, in image coordinates.
 */
public class PolygonCoords extends PolyPath {

	private static final long serialVersionUID = 1L;
}
