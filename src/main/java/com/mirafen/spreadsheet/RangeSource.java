package com.mirafen.spreadsheet;

/**
 * Marks the objects that a range of cells can come from: a sheet, a selection, a controller, a
 * shape, a filter. No member is asked of them through this type.
 */
public interface RangeSource
{
}
