package com.mirafen.paint;

/**
 * The rectangle that regions, selections and editors of the workbook views use; the same edges and
 * rules as IntRect, under the name that these files give it.
 */
public class RegionRect extends IntRect {

	public RegionRect() {
	}

	public RegionRect(int left, int top, int right, int bottom) {
		super(left, top, right, bottom);
	}

	public RegionRect(IntRect other) {
		super(other);
	}

	/** The rectangle that the bounds cover: left = x, top = y, right = x + width, bottom = y + height. */
	public RegionRect(Bounds bounds) {
		set(bounds);
	}

	public RegionRect clone() {
		return (RegionRect) super.clone();
	}
}
