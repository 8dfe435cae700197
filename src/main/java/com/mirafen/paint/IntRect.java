package com.mirafen.paint;

import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;

/**
 * A rectangle of int coordinates kept as its four edges. The right and bottom edges are exclusive:
 * a point lies inside when left &lt;= x &lt; right and top &lt;= y &lt; bottom.
 */
public class IntRect implements Cloneable, Copyable {

	public int left;
	public int top;
	public int right;
	public int bottom;

	public IntRect() {
	}

	public IntRect(int left, int top, int right, int bottom) {
		set(left, top, right, bottom);
	}

	public IntRect(IntRect other) {
		copy(other);
	}

	public IntRect(Bounds bounds) {
		set(bounds);
	}

	public void set(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public void set(IntRect other) {
		copy(other);
	}

	/** Takes the edges of a rectangle given as position and size. */
	public void set(Bounds bounds) {
		set(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height);
	}

	public void copy(IntRect other) {
		set(other.left, other.top, other.right, other.bottom);
	}

	/** Takes the sides of a long rectangle, cast to int. */
	public void copy(LongRect other) {
		set((int) other.left, (int) other.top, (int) other.right, (int) other.bottom);
	}

	public void copy(IntRect other, ComputeContext context) {
		copy(other);
	}

	/** An empty rectangle of the same class. */
	@Override
	public Copyable newInstance(ComputeContext context) {
		IntRect r = clone();
		r.clear();
		return r;
	}

	@Override
	public void copy(CopySource source, ComputeContext context) {
		copy((IntRect) source);
	}

	public void clear() {
		set(0, 0, 0, 0);
	}

	public int getWidth() {
		return right - left;
	}

	public int getHeight() {
		return bottom - top;
	}

	public int right() {
		return right;
	}

	public int bottom() {
		return bottom;
	}

	public boolean isEmpty() {
		return right <= left || bottom <= top;
	}

	/** Moves each edge outwards by dx and dy; negative values shrink the rectangle. */
	public void inflate(int dx, int dy) {
		left -= dx;
		right += dx;
		top -= dy;
		bottom += dy;
	}

	public void offset(int dx, int dy) {
		left += dx;
		right += dx;
		top += dy;
		bottom += dy;
	}

	public boolean contains(int x, int y) {
		return x >= left && x < right && y >= top && y < bottom;
	}

	public boolean ptInRect(int x, int y) {
		return contains(x, y);
	}

	/** True when the rectangle of the given edges lies wholly inside this one. */
	public boolean contains(int left, int top, int right, int bottom) {
		return left >= this.left && right <= this.right && top >= this.top && bottom <= this.bottom;
	}

	public boolean contains(IntRect other) {
		return contains(other.left, other.top, other.right, other.bottom);
	}

	/** True when the rectangle of the given edges and this one share some area. */
	public boolean intersects(int left, int top, int right, int bottom) {
		return Math.max(this.left, left) < Math.min(this.right, right)
				&& Math.max(this.top, top) < Math.min(this.bottom, bottom);
	}

	public boolean intersects(IntRect other) {
		return intersects(other.left, other.top, other.right, other.bottom);
	}

	/**
	 * Shrinks this rectangle to its common area with the given edges. When they share no area, the
	 * rectangle is cleared and false is returned.
	 */
	public boolean intersect(int left, int top, int right, int bottom) {
		int l = Math.max(this.left, left);
		int t = Math.max(this.top, top);
		int r = Math.min(this.right, right);
		int b = Math.min(this.bottom, bottom);
		if (l >= r || t >= b) {
			clear();
			return false;
		}
		set(l, t, r, b);
		return true;
	}

	public boolean intersect(IntRect other) {
		return intersect(other.left, other.top, other.right, other.bottom);
	}

	/** Sets this rectangle to the common area of a and b; false, and cleared, when there is none. */
	public boolean intersect(IntRect a, IntRect b) {
		set(a);
		return intersect(b);
	}

	/** Grows this rectangle to take in the other; an empty rectangle takes the other's edges. */
	public void union(IntRect other) {
		if (other.isEmpty()) {
			return;
		}
		if (isEmpty()) {
			copy(other);
			return;
		}
		left = Math.min(left, other.left);
		top = Math.min(top, other.top);
		right = Math.max(right, other.right);
		bottom = Math.max(bottom, other.bottom);
	}

	public boolean equals(Object o) {
		if (!(o instanceof IntRect)) {
			return false;
		}
		IntRect r = (IntRect) o;
		return r.left == left && r.top == top && r.right == right && r.bottom == bottom;
	}

	public int hashCode() {
		return ((left * 31 + top) * 31 + right) * 31 + bottom;
	}

	public IntRect clone() {
		try {
			return (IntRect) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	public String toString() {
		return "[" + left + "," + top + "," + right + "," + bottom + "]";
	}
}
