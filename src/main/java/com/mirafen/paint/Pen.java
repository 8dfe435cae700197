package com.mirafen.paint;

import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;

/**
 * How lines are drawn: a style, a weight in twips and a color. The color is a palette index or an
 * RGB value with its alpha byte set. Style 255 is the null pen, which draws nothing.
 */
public class Pen extends AbstractColor {

	public static final int NULL_STYLE = 255;
	public static final int SOLID = 1;
	/** EMUs (English metric units) in a twip. */
	private static final int EMUS_PER_TWIP = 635;

	private int style = SOLID;
	private int weight;
	private int color;
	private boolean auto;

	public Pen() {
	}

	public Pen(int style, int color, int weight, boolean auto) {
		set(style, color, weight, auto);
	}

	protected Pen(Pen pen, ComputeContext context) {
		super(pen, context);
		copy(pen);
	}

	@Override
	public Copyable newInstance(ComputeContext context) {
		return new Pen(this, context);
	}

	@Override
	public void copy(CopySource source, ComputeContext context) {
		copy((Pen) source);
	}

	public void copy(Pen other) {
		set(other.style, other.color, other.weight, other.auto);
	}

	/** auto tells that the pen follows the automatic format of its owner. */
	public void set(int style, int color, int weight, boolean auto) {
		this.style = style;
		this.color = color;
		this.weight = weight;
		this.auto = auto;
	}

	public int getStyle() {
		return style;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	/** The weight in twips. */
	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public int getWidthEMUs() {
		return weight * EMUS_PER_TWIP;
	}

	public void setWidthEMUs(int emus) {
		weight = emus / EMUS_PER_TWIP;
	}

	@Override
	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	/** Takes the palette index of an index-only color, else its RGB value made opaque. */
	public void setColor(ColorRef colorRef) {
		color = colorRef.isIndexOnly() ? colorRef.getIndex() : colorRef.getRGB() | 0xFF000000;
	}

	public boolean isAuto() {
		return auto;
	}

	/** The color an automatic pen shows: an automatic pen takes it, a pen of its own color keeps that. */
	public void setDefaultColor(ColorRef colorRef) {
		if (isAuto())
			setColor(colorRef);
	}

	public void setAuto(boolean auto) {
		this.auto = auto;
	}

	/** No line is drawn: the pen takes the null style and is no longer automatic. */
	public void setTransparent() {
		style = NULL_STYLE;
		auto = false;
	}

	public boolean isTransparent() {
		return isNull();
	}

	/** Whether the pen shows the default (automatic) color rather than one of its own. */
	public boolean isDefaultColor() {
		return auto;
	}

	@Override
	public boolean isNull() {
		return style == NULL_STYLE;
	}
}
