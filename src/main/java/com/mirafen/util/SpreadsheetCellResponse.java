/*
 * Holds one cell's initial and latest text; stateChanged compares the latest value with the
 * initial one, not the previous, so setting it back to the initial text clears the flag.
 */
package com.mirafen.util;

/**
 * Utility class to hold initial/current value for mirafen spreadsheet for the purpose of
 * tracking state changes
 */

public class SpreadsheetCellResponse {

	private String currentValue = "";
	private final String initialValue;
	private boolean stateChanged = false;

	public SpreadsheetCellResponse(String initValue) {
		super();
		this.initialValue = initValue;
		this.currentValue = initValue;
	}

	public void changeCurrentValue(String currentValue) {
		// initialValue must be non-null, as equals is called on it.
		this.stateChanged = !initialValue.equals(currentValue);
		this.currentValue = currentValue;
	}

	public String getCurrentValue() {
		return currentValue;
	}

	public boolean getStateChanged() {
		return stateChanged;
	}

	@Override
	public String toString() {
		return "SpreadsheetCellResponse initialValue: " + initialValue + ", currentValue: " + currentValue
				+ ", stateChanged: " + stateChanged;
	}
}
