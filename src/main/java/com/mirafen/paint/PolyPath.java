package com.mirafen.paint;

import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;

/**
 * The points of a polyline or polygon that a device context draws, added one by one.
 */
public class PolyPath extends Polygon implements Copyable {


	public PolyPath() {
	}

	public PolyPath(int count) {
		super(count);
	}

	public PolyPath(int[] xpoints, int[] ypoints, int npoints) {
		super(xpoints, ypoints, npoints);
	}

	/** The smallest rectangle that holds every point; empty at 0,0 without points. */
	public LZ getBounds() {
		if (npoints == 0)
			return new LZ();
		int minX = xpoints[0], maxX = xpoints[0], minY = ypoints[0], maxY = ypoints[0];
		for (int i = 1; i < npoints; i++) {
			minX = Math.min(minX, xpoints[i]);
			maxX = Math.max(maxX, xpoints[i]);
			minY = Math.min(minY, ypoints[i]);
			maxY = Math.max(maxY, ypoints[i]);
		}
		return new LZ(minX, minY, maxX - minX, maxY - minY);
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
