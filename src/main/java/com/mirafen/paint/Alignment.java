package com.mirafen.paint;

import com.mirafen.util.PropertyHolder;

/**
 * The alignment of the text of a cell or a shape: horizontal and vertical alignment by the cell
 * codes, and the properties that an alignment format may define.
 */
public interface Alignment {

	/** A property of an alignment format; each takes the next position of one sequence from 0 on. */
	public static class EProperty extends PropertyHolder.EProperty {

		private static int counter = 0;

		public int getNextPosition() {
			return counter++;
		}
	}

	/** A horizontal alignment by its cell code; each is a single instance, compared with ==. */
	public static class EHorizontal {

		private final short value;

		public EHorizontal(short value) {
			this.value = value;
		}

		public short getValue() {
			return value;
		}
	}

	/** A vertical alignment by its cell code; each is a single instance, compared with ==. */
	public static class EVertical {

		private final short value;

		public EVertical(short value) {
			this.value = value;
		}

		public short getValue() {
			return value;
		}
	}

	public static final EHorizontal eHorizontalLeft = new EHorizontal((short) 1),
			eHorizontalCenter = new EHorizontal((short) 2),
			eHorizontalRight = new EHorizontal((short) 3),
			eHorizontalJustify = new EHorizontal((short) 5),
			eHorizontalDistributed = new EHorizontal((short) 7);

	public static final EVertical eVerticalTop = new EVertical((short) 0),
			eVerticalCenter = new EVertical((short) 1),
			eVerticalBottom = new EVertical((short) 2),
			eVerticalJustify = new EVertical((short) 3),
			eVerticalDistributed = new EVertical((short) 4);

	public static final EProperty eHorizontalAlignment = new EProperty(),
			eVerticalAlignment = new EProperty(),
			eWordWrap = new EProperty(),
			eOrientation = new EProperty();

	EHorizontal getHorizontalAlignment();

	void setHorizontalAlignment(EHorizontal alignment);

	EVertical getVerticalAlignment();

	void setVerticalAlignment(EVertical alignment);
}
