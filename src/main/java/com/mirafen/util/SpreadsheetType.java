/*
 * Spreadsheet kinds; trackers count changes only for BYTE_ARRAY.
 */
package com.mirafen.util;

public enum SpreadsheetType {

	BYTE_ARRAY,
	CELL_VALUES,
	MATERIAL

}
