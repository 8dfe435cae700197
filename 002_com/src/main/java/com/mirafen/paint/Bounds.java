package com.mirafen.paint;

import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;

/**
 * A rectangle kept as position and size, with the helpers that the painters and layouts use.
 */
public class Bounds extends java.awt.Rectangle implements Copyable {

	private static final long serialVersionUID = 1L;

	public Bounds() {
	}

	public Bounds(int x, int y, int width, int height) {
		super(x, y, width, height);
	}

	public Bounds(Bounds other) {
		super(other);
	}

	/**
	 * Fits a size of width by height into the box held by size, keeping its aspect ratio. size
	 * receives the fitted size; the result is the scale in percent.
	 */
	public static int getAspectDimensions(IntPoint size, int width, int height) {
		if (width <= 0 || height <= 0) {
			return 100;
		}
		double scale = Math.min((double) size.x / width, (double) size.y / height);
		size.x = (int) (width * scale);
		size.y = (int) (height * scale);
		return (int) (scale * 100);
	}

	public void set(IntRect rect) {
		setBounds(rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
	}

	public void set(Bounds other) {
		setBounds(other.x, other.y, other.width, other.height);
	}

	public void copy(Bounds other) {
		set(other);
	}

	public void copy(Bounds other, ComputeContext context) {
		set(other);
	}

	/** An empty rectangle of the same class. */
	@Override
	public Copyable newInstance(ComputeContext context) {
		Bounds b = (Bounds) clone();
		b.clear();
		return b;
	}

	@Override
	public void copy(CopySource source, ComputeContext context) {
		set((Bounds) source);
	}

	public void clear() {
		setBounds(0, 0, 0, 0);
	}

	public int right() {
		return x + width;
	}

	public int bottom() {
		return y + height;
	}

	public int midX() {
		return x + width / 2;
	}

	public int midY() {
		return y + height / 2;
	}

	public int halfWidth() {
		return width / 2;
	}

	public int halfHeight() {
		return height / 2;
	}

	/** Moves the left edge and keeps the right one. */
	public void setLeft(int left) {
		width += x - left;
		x = left;
	}

	/** Moves the top edge and keeps the bottom one. */
	public void setTop(int top) {
		height += y - top;
		y = top;
	}

	/** Moves the right edge and keeps the left one. */
	public void setRight(int right) {
		width = right - x;
	}

	/** Moves the bottom edge and keeps the top one. */
	public void setBottom(int bottom) {
		height = bottom - y;
	}

	/** Shrinks the rectangle by the margins, each edge of margins giving the inset of that side. */
	public void inset(IntRect margins) {
		x += margins.left;
		y += margins.top;
		width -= margins.left + margins.right;
		height -= margins.top + margins.bottom;
	}

	/** The four corners as a closed polygon, clockwise from the top left. */
	public Polygon createPolygon() {
		Polygon polygon = new Polygon();
		polygon.addPoint(x, y);
		polygon.addPoint(x + width, y);
		polygon.addPoint(x + width, y + height);
		polygon.addPoint(x, y + height);
		return polygon;
	}
}
