package com.mirafen.paint;

/**
 * The run of palette slots that a change of the palette touched, from the start slot to the end
 * slot, both included; the palette's listeners drop what they cached of these slots.
 */
public class CellIterator {

	private final int startIndex;
	private final int endIndex;

	public CellIterator(int startIndex, int endIndex) {
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}
}
