package com.mirafen.paint;

/**
 * The layout of a rich text: its font runs, alignments, orientation and reading order. Each
 * alignment and the orientation stay automatic until set.
 * <p>
 * Alignments use the cell codes: horizontal 0 general, 1 left, 2 center, 3 right, 5 justify,
 * 7 distributed; vertical 0 top, 1 center, 2 bottom, 3 justify, 4 distributed. Text boxes store
 * them in the text object codes (horizontal 1 left, 2 center, 3 right, 4 justify, 7 distributed;
 * vertical 1 top, 2 center, 3 bottom, 4 justify, 7 distributed), which fix and unfix convert.
 */
public class TextSpans {

	private FontRunList runs;
	private int horizontalAlignment;
	private boolean horizontalAlignmentAuto = true;
	private int verticalAlignment;
	private boolean verticalAlignmentAuto = true;
	private int orientationType;
	private double orientationValue;
	private boolean orientationAuto = true;
	private int readingOrder;
	private boolean wordWrap = true;

	/** Text object code to cell code, horizontally; unknown codes give general. */
	public static int fixHorzAlignment(int align) {
		switch (align) {
		case 1:
		case 2:
		case 3:
		case 7:
			return align;
		case 4:
			return 5;
		default:
			return 0;
		}
	}

	/** Cell code to text object code, horizontally; general and unknown codes give left. */
	public static int unfixHorzAlignment(int align) {
		switch (align) {
		case 2:
		case 3:
		case 7:
			return align;
		case 5:
			return 4;
		default:
			return 1;
		}
	}

	/** Text object code to cell code, vertically; unknown codes give top. */
	public static int fixVertAlignment(int align) {
		switch (align) {
		case 2:
			return 1;
		case 3:
			return 2;
		case 4:
			return 3;
		case 7:
			return 4;
		default:
			return 0;
		}
	}

	/** Cell code to text object code, vertically; unknown codes give top. */
	public static int unfixVertAlignment(int align) {
		switch (align) {
		case 1:
			return 2;
		case 2:
			return 3;
		case 3:
			return 4;
		case 4:
			return 7;
		default:
			return 1;
		}
	}

	public void copy(TextSpans other) {
		runs = other.runs;
		horizontalAlignment = other.horizontalAlignment;
		horizontalAlignmentAuto = other.horizontalAlignmentAuto;
		verticalAlignment = other.verticalAlignment;
		verticalAlignmentAuto = other.verticalAlignmentAuto;
		orientationType = other.orientationType;
		orientationValue = other.orientationValue;
		orientationAuto = other.orientationAuto;
		readingOrder = other.readingOrder;
		wordWrap = other.wordWrap;
	}

	/** The copy under a copy context; the runs are shared, as copy(TextSpans) does. */
	public void copy(TextSpans other, Object context) {
		copy(other);
	}

	public FontRunList getRuns() {
		return runs;
	}

	public void setRuns(FontRunList runs) {
		this.runs = runs;
	}

	public int getHorizontalAlignment() {
		return horizontalAlignment;
	}

	public void setHorizontalAlignment(int align) {
		horizontalAlignment = align;
		horizontalAlignmentAuto = false;
	}

	public boolean isHorizontalAlignmentAuto() {
		return horizontalAlignmentAuto;
	}

	public int getVerticalAlignment() {
		return verticalAlignment;
	}

	public void setVerticalAlignment(int align) {
		verticalAlignment = align;
		verticalAlignmentAuto = false;
	}

	public boolean isVerticalAlignmentAuto() {
		return verticalAlignmentAuto;
	}

	/** The kind of orientation: 0 horizontal, 1 stacked, 2 rotated by the orientation value. */
	public int getOrientationType() {
		return orientationType;
	}

	/** The rotation in degrees, counterclockwise. */
	public double getOrientationValue() {
		return orientationValue;
	}

	public void setOrientation(int type, double degrees) {
		orientationType = type;
		orientationValue = degrees;
		orientationAuto = false;
	}

	/** Sets the orientation type alone; the angle stays. */
	public void setOrientationType(int type) {
		orientationType = type;
		orientationAuto = false;
	}

	public boolean isOrientationAuto() {
		return orientationAuto;
	}

	/** 0 by context, 1 left to right, 2 right to left. */
	public int getReadingOrder() {
		return readingOrder;
	}

	public void setReadingOrder(int readingOrder) {
		this.readingOrder = readingOrder;
	}

	public boolean isWordWrap() {
		return wordWrap;
	}

	public void setWordWrap(boolean wordWrap) {
		this.wordWrap = wordWrap;
	}
}
