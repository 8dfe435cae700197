package com.mirafen.paint;

/**
 * The text orientation of a cell's alignment, as the cell formats store it in their rotation: 0
 * for text that is not rotated.
 */
public final class CellAlignment {

	public static final class EOrientation {

		private final short value;

		public EOrientation(short value) {
			this.value = value;
		}

		public short getValue() {
			return value;
		}
	}

	/** Text that is not rotated; a format given it leaves its rotation undefined. */
	public static final EOrientation eOrientationNone = new EOrientation((short) 0);

	private CellAlignment() {
	}
}
