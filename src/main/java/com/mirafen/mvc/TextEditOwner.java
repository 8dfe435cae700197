package com.mirafen.mvc;

/**
 * What owns an in-cell text area and takes its edits, such as the cell editor of a sheet view. The
 * factories of text areas know it as EditorData, CellEditContext or ViewRegion.
 */
public interface TextEditOwner extends EditorData, CellEditContext, ViewRegion {
}
