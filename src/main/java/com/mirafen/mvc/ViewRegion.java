package com.mirafen.mvc;

/**
 * The owner of an in-cell text area, as the workbook adapters take it; the cell editor is one.
 * The text area hands it the right clicks made in it.
 */
public interface ViewRegion {

	void rightClick(int x, int y);
}
