package com.mirafen.paint;

import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;

/**
 * A rectangle kept as position and size, with the helpers that the painters and layouts use.
 * Its own class, not a java.awt.Rectangle: the chart parts that are Bounds have an int getSize()
 * of their own, and intersection() intersects in place.
 */
public class Bounds implements Copyable, Cloneable {

	public int x;
	public int y;
	public int width;
	public int height;

	public Bounds() {
	}

	public Bounds(int x, int y, int width, int height) {
		setBounds(x, y, width, height);
	}

	public Bounds(Bounds other) {
		setBounds(other.x, other.y, other.width, other.height);
	}

	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void setBounds(Bounds other) {
		setBounds(other.x, other.y, other.width, other.height);
	}

	public void setLocation(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void translate(int dx, int dy) {
		x += dx;
		y += dy;
	}

	/** Grows each side by h horizontally and v vertically (shrinks for negative values). */
	public void grow(int h, int v) {
		x -= h;
		y -= v;
		width += 2 * h;
		height += 2 * v;
	}

	/** No area: a width or height of 0 or less. */
	public boolean isEmpty() {
		return width <= 0 || height <= 0;
	}

	public boolean contains(int px, int py) {
		return !isEmpty() && px >= x && py >= y && px < x + width && py < y + height;
	}

	public boolean contains(Bounds r) {
		return contains(r.x, r.y, r.width, r.height);
	}

	public boolean contains(int rx, int ry, int rw, int rh) {
		return !isEmpty() && rw >= 0 && rh >= 0 && rx >= x && ry >= y && rx + rw <= x + width && ry + rh <= y + height;
	}

	/** Whether the two have area in common. */
	public boolean intersects(Bounds r) {
		return !isEmpty() && !r.isEmpty() && r.x < x + width && x < r.x + r.width && r.y < y + height && y < r.y + r.height;
	}

	/** Keeps the part in common with r; false (and this left empty) when there is none. */
	public boolean intersection(Bounds r) {
		int left = Math.max(x, r.x);
		int top = Math.max(y, r.y);
		int right = Math.min(x + width, r.x + r.width);
		int bottom = Math.min(y + height, r.y + r.height);
		if (right <= left || bottom <= top) {
			setBounds(left, top, 0, 0);
			return false;
		}
		setBounds(left, top, right - left, bottom - top);
		return true;
	}

	/** Grows to take in r as well. */
	public void add(Bounds r) {
		int left = Math.min(x, r.x);
		int top = Math.min(y, r.y);
		int right = Math.max(x + width, r.x + r.width);
		int bottom = Math.max(y + height, r.y + r.height);
		setBounds(left, top, right - left, bottom - top);
	}

	/** Grows to take in the point. */
	public void add(int px, int py) {
		int left = Math.min(x, px);
		int top = Math.min(y, py);
		int right = Math.max(x + width, px);
		int bottom = Math.max(y + height, py);
		setBounds(left, top, right - left, bottom - top);
	}

	/** A new rectangle taking in this one and r. */
	public Bounds union(Bounds r) {
		Bounds result = new Bounds(this);
		result.add(r);
		return result;
	}

	/** A copy of this rectangle. */
	public Bounds getBounds() {
		return new Bounds(this);
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Bounds))
			return false;
		Bounds r = (Bounds) o;
		return x == r.x && y == r.y && width == r.width && height == r.height;
	}

	@Override
	public int hashCode() {
		return ((x * 31 + y) * 31 + width) * 31 + height;
	}

	@Override
	public String toString() {
		return getClass().getName() + "[x=" + x + ",y=" + y + ",width=" + width + ",height=" + height + "]";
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
