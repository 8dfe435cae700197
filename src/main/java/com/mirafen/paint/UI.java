package com.mirafen.paint;

/**
 * The name that the chart files give CellPoint: a point, or a size, of int coordinates.
 */
public class UI extends CellPoint {

	private static final long serialVersionUID = 1L;

	public UI() {
	}

	public UI(int x, int y) {
		super(x, y);
	}
}
