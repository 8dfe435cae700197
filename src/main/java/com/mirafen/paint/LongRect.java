package com.mirafen.paint;

/**
 * A rectangle of long coordinates kept as its four edges, for sheet positions in twips or EMUs
 * that may pass the int range. The right and bottom edges are exclusive.
 */
public class LongRect implements Cloneable {

	public long left;
	public long top;
	public long right;
	public long bottom;

	public LongRect() {
	}

	public LongRect(long left, long top, long right, long bottom) {
		set(left, top, right, bottom);
	}

	public void set(long left, long top, long right, long bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public void set(IntRect rect) {
		set(rect.left, rect.top, rect.right, rect.bottom);
	}

	public void set(Bounds bounds) {
		set(bounds.x, bounds.y, (long) bounds.x + bounds.width, (long) bounds.y + bounds.height);
	}

	public void copy(LongRect other) {
		set(other.left, other.top, other.right, other.bottom);
	}

	public long getWidth() {
		return right - left;
	}

	public long getHeight() {
		return bottom - top;
	}

	public boolean equals(Object o) {
		if (!(o instanceof LongRect)) {
			return false;
		}
		LongRect r = (LongRect) o;
		return r.left == left && r.top == top && r.right == right && r.bottom == bottom;
	}

	public int hashCode() {
		return Long.hashCode(((left * 31 + top) * 31 + right) * 31 + bottom);
	}

	public LongRect clone() {
		return new LongRect(left, top, right, bottom);
	}

	public String toString() {
		return "[" + left + "," + top + "," + right + "," + bottom + "]";
	}
}
