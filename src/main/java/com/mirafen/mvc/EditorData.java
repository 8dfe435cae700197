package com.mirafen.mvc;

/**
 * The owner of an in-cell text area, as the factories that make the text area take it; the cell
 * editor is one. It is the ViewRegion that the workbook adapters hand the text area.
 */
public interface EditorData extends ViewRegion {
}
