package com.mirafen.mvc;

/**
 * The owner of an in-cell text area, as the workbook adapters take it; the cell editor is one.
 */
public interface ViewRegion {
}
