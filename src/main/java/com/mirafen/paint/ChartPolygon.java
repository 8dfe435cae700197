package com.mirafen.paint;

/**
 * The name that some files give PolyPath.
 */
public class ChartPolygon extends PolyPath {

	private static final long serialVersionUID = 1L;

	public ChartPolygon() {
	}

	public ChartPolygon(int count) {
		super(count);
	}
}
