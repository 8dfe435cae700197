package com.mirafen.spreadsheet;

import com.mirafen.paint.PatternFormat;

/**
 * The fill of a cell format: the paint pattern, with the flag that marks a cell as a pivot
 * table's drop-down button.
 */
public interface FillProperty extends PatternFormat
{
    EProperty ePivotRangeButton = new EProperty();

    boolean isPivotRangeButton();

    void setPivotRangeButton(boolean pivotRangeButton);
}
