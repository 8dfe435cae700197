package com.mirafen.mvc;

/**
 * The owner of an in-cell text area, as the factories that make the text area take it; the cell
 * editor is one.
 */
public interface CellEditContext {
}
