package com.mirafen.spreadsheet;

/**
 * Marks a sheet object whose items the sheet keeps in a set (shapes and form controls, through
 * RichDrawingObject). It declares no members.
 */
public interface ItemSet
{
}
