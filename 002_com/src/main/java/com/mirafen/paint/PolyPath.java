package com.mirafen.paint;

import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;

/**
 * The points of a polyline or polygon that a device context draws, added one by one.
 */
public class PolyPath extends Polygon implements Copyable {

	private static final long serialVersionUID = 1L;

	public PolyPath() {
	}

	public PolyPath(int count) {
		super(count);
	}

	public PolyPath(int[] xpoints, int[] ypoints, int npoints) {
		super(xpoints, ypoints, npoints);
	}

	@Override
	public Copyable newInstance(ComputeContext context) {
		return new PolyPath();
	}

	/** Takes the points of the source path. */
	@Override
	public void copy(CopySource src, ComputeContext context) {
		PolyPath other = (PolyPath) src;
		reset();
		for (int i = 0; i < other.npoints; i++) {
			addPoint(other.xpoints[i], other.ypoints[i]);
		}
	}
}
