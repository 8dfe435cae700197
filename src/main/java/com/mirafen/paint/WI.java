package com.mirafen.paint;

import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;

/**
 * The name that the chart's segment lists give Polyline.
 */
public class WI extends Polyline {

	private static final long serialVersionUID = 1L;

	public WI() {
	}

	public WI(int n) {
		super(n);
	}

	@Override
	public Copyable newInstance(ComputeContext context) {
		WI copy = new WI(npoints);
		copy.npoints = 0;
		return copy;
	}
}
