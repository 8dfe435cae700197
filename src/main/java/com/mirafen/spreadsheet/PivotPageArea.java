package com.mirafen.spreadsheet;

/**
 * A kind that the page area of a pivot range declares itself to be; nothing is called through
 * this name, so it adds no members of its own.
 */
public interface PivotPageArea
{
}
