package com.mirafen.util;

import com.mirafen.View;
import com.mirafen.ss.Sheet;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Utility class to track updates made to mirafen spreadsheet
 */
public final class SpreadsheetResponseTracker {

	private static final Logger LOG = Logger.getLogger(SpreadsheetResponseTracker.class);

	private int numRows;
	private int numCols;
	private SpreadsheetCellResponse matrixOfResponses[][];
	private byte[] initialSpreadsheet;
	private String id;
	/**
	 * Counts recorded cell edits for BYTE_ARRAY trackers only; an edit and its revert count twice.
	 */
	private final AtomicInteger changeCount = new AtomicInteger(0);
	private SpreadsheetType type;


	/**
	 * Creates a tracker for current mirafen view.
	 * @param id - tracker will use this id for log messages
	 * @param initialView - the mirafen view, used as a snapshot of the spreadsheet
	 * @param currentView - mirafen view after modifications
	 * @param rows - number of rows to process. If spreadsheet initial state has data outside of the range trackers will extend the range
	 * @param columns - number of columns to process. If spreadsheet initial state has data outside of the range trackers will extend the range
	 */
	public SpreadsheetResponseTracker(String id, View initialView, View currentView, int rows, int columns, SpreadsheetType type) {
		this.id = id;
		this.numRows = rows;
		this.numCols = columns;
		this.type = type;
		// Any exception is only logged, so the object is still created with whatever state was
		// reached.
		try {
			initTracker(initialView);
			// Runs after initTracker, so the current view's differences from the initial snapshot
			// are recorded as changes.
			updateResponses(currentView.getSelSheet());
			this.initialSpreadsheet = initialView.writeToBlob();

		} catch ( Exception e) {
			LOG.error("Spreadsheet response tracker constructor error. " + e.getMessage());
		}
	}

	/**
	 * Creates a tracker for mirafen view current state. This tracker will record state changes after this method execute
	 * @param id - tracker will use this id for log messages
	 * @param initialView - user spreadsheet
	 * @param rows - number of rows to process. If current spreadsheet state has data outside of the range trackers will extend the range
	 * @param columns - number of columns to process. If current spreadsheet state has data outside of the range trackers will extend the range
	 */
	public SpreadsheetResponseTracker(String id, View initialView, int rows, int columns, SpreadsheetType type) {
		this.id = id;
		this.numRows = rows;
		this.numCols = columns;
		this.type = type;
		try {
			initTracker(initialView);
			this.initialSpreadsheet = initialView.writeToBlob();
		} catch (Exception e) {
			LOG.error("Spreadsheet response tracker constructor error. " + e.getMessage());
		}
	}

	private void initTracker(View intialView) {
		Sheet sheet = intialView.getSelSheet();
		int dataRow = sheet.getLastDataRow() + 1;
		int dataCol = sheet.getLastDataCol() + 1;

		// The range grows to cover existing data, capped at 500 rows and 100 columns; the given
		// size is never shrunk, and data beyond the caps is not tracked.
		if (dataRow > numRows) {
			this.numRows = Math.max(numRows, Math.min(dataRow, 500));
			LOG.info("Found data in rows outside the specified maximum, adjusting row count to " + this.numRows);
		}

		if (dataCol > numCols) {
			this.numCols = Math.max(numCols, Math.min(dataCol, 100));
			LOG.info("Found data in columns outside the specified maximum, adjusting columns count to " + this.numCols);
		}

		matrixOfResponses = new SpreadsheetCellResponse[numRows][numCols];
		for (int i = 0; i < numRows; i++) {
			for (int k = 0; k < numCols; k++) {
				CharBuffer charBuffer = new CharBuffer();
				sheet.getCellText(i, k, true, charBuffer);
				matrixOfResponses[i][k] = new SpreadsheetCellResponse(charBuffer.toString());
			}
		}
	}

	public byte[] getInitialSpreadsheet() {
		return initialSpreadsheet;
	}

	public String getId() {
		return id;
	}

	/**
	 * True only while some cell differs from its initial text; reverted edits do not count.
	 */
	public boolean userChangedSpreadsheet() {
		for (int i = 0; i < numRows; i++) {
			for (int k = 0; k < numCols; k++) {
				SpreadsheetCellResponse spreadsheetCellResponse = matrixOfResponses[i][k];
				if (spreadsheetCellResponse.getStateChanged()) {
					return true;
				}
			}
		}

		return false;
	}

	public void updateResponses(Sheet sheet) {
		for (int i = 0; i < numRows; i++) {
			for (int k = 0; k < numCols; k++) {
				CharBuffer charBuffer = new CharBuffer();
				sheet.getCellText(i, k, true, charBuffer);
				String mirafenValue = charBuffer.toString();

				SpreadsheetCellResponse spreadsheetCellResponse = matrixOfResponses[i][k];
				String matrixValue = spreadsheetCellResponse.getCurrentValue();
				// Only cells whose text differs from the last recorded text are updated.
				if (matrixValue != null && !mirafenValue.equals(matrixValue)) {
					spreadsheetCellResponse.changeCurrentValue(mirafenValue);

					if (type == SpreadsheetType.BYTE_ARRAY) {
						changeCount.incrementAndGet();
						LOG.debug("changeCount.incrementAndGet() - " + changeCount.get() + " tracker id: " + this.id);
					}
				}
			}
		}
	}

	public int getChangeCount() {
		return changeCount.get();
	}

	public SpreadsheetType getType() {
		return type;
	}
}
