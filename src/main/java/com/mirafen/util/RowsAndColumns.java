package com.mirafen.util;

/**
 * The number of rows and columns a view shows: a count asked for is kept within the sheet's
 * 1048576 rows and 16384 columns, and 0 or less stands for all of them.
 */
public final class RowsAndColumns
{
    public static final int MAX_ROWS = 1048576;
    public static final int MAX_COLUMNS = 16384;

    private RowsAndColumns()
    {
    }

    public static int getRows(int rows)
    {
        return rows <= 0 || rows > MAX_ROWS ? MAX_ROWS : rows;
    }

    public static int getColumns(int columns)
    {
        return columns <= 0 || columns > MAX_COLUMNS ? MAX_COLUMNS : columns;
    }
}
