/*
 * A Polyline under another name, whose newInstance gives an empty polyline of the same class.
 */
package com.mirafen.paint;

import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;

/**
 * The name that the chart's segment lists give Polyline.
 */
public class ChartPolyline extends Polyline {

	private static final long serialVersionUID = 1L;

	public ChartPolyline() {
	}

	public ChartPolyline(int n) {
		super(n);
	}

	@Override
	public Copyable newInstance(ComputeContext context) {
		// Sized to this polyline's npoints, then the count is reset to 0, so no points carry over.
		ChartPolyline copy = new ChartPolyline(npoints);
		copy.npoints = 0;
		return copy;
	}
}
