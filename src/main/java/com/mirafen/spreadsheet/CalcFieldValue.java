package com.mirafen.spreadsheet;

/**
 * The value a parsed element of a formula is bound to, such as the field or grouping of a pivot
 * table that a virtual name stands for.
 */
public interface CalcFieldValue
{
}
