package com.mirafen.paint;

/**
 * A color given by a palette index, by an RGB value, or by both. An index-only color has no RGB of
 * its own: its RGB is the palette's entry at the index. The index -1 stands for no color.
 */
public class ColorRef implements Cloneable {

	/** True when the color is given by its palette index alone. */
	public boolean indexed;
	private int rgb;
	private int index = -1;

	/** A color given by its palette index alone. */
	public ColorRef(int index) {
		this.index = index;
		this.indexed = true;
	}

	/** A color given by its RGB value and the palette index nearest to it. */
	public ColorRef(int rgb, int index) {
		this.rgb = rgb;
		this.index = index;
	}

	/**
	 * A color given by an RGB value; indexed tells whether the value is to be read as a palette
	 * index instead.
	 */
	public ColorRef(int rgb, boolean indexed) {
		setRGB(rgb, indexed);
	}

	public ColorRef(ColorRef other) {
		copy(other);
	}

	public void copy(ColorRef other) {
		indexed = other.indexed;
		rgb = other.rgb;
		index = other.index;
	}

	public boolean isIndexOnly() {
		return indexed;
	}

	public int getIndex() {
		return index;
	}

	/** Records the palette index; an index-only color stays index-only. */
	public void setIndex(int index) {
		this.index = index;
	}

	public int getRGB() {
		return rgb;
	}

	/** Gives the color an RGB value of its own. */
	public void setRGB(int rgb) {
		setRGB(rgb, false);
	}

	/**
	 * Sets the RGB value. With indexed set the value is the palette index and the color becomes
	 * index-only; otherwise the color keeps its index beside the new RGB.
	 */
	public void setRGB(int rgb, boolean indexed) {
		this.indexed = indexed;
		if (indexed) {
			this.index = rgb;
			this.rgb = 0;
		} else {
			this.rgb = rgb;
		}
	}

	public boolean equals(Object o) {
		if (!(o instanceof ColorRef)) {
			return false;
		}
		ColorRef c = (ColorRef) o;
		if (indexed != c.indexed) {
			return false;
		}
		return indexed ? index == c.index : rgb == c.rgb && index == c.index;
	}

	/**
	 * The color as one color value: the palette index of an index-only color, else the RGB value
	 * with its alpha byte set, which Palette tells apart from an index.
	 */
	public int toColorValue() {
		return indexed ? index : rgb | 0xFF000000;
	}

	/** The same as equals, under the name that the border code uses. */
	public boolean Equal(ColorRef other) {
		return equals(other);
	}

	public int hashCode() {
		return indexed ? index : rgb * 31 + index;
	}

	public ColorRef clone() {
		return new ColorRef(this);
	}

	public String toString() {
		return indexed ? "index " + index : "rgb " + Integer.toHexString(rgb) + " index " + index;
	}
}
