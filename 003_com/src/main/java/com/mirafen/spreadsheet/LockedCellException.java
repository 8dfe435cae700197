package com.mirafen.spreadsheet;

import com.mirafen.CellException;
import com.mirafen.ss.UiResources;

/**
 * Thrown when an edit meets locked cells of a protected sheet, or a protected sheet or book.
 */
public class LockedCellException extends CellException
{
    public static final CellException.EType eLockedCells = new CellException.EType(UiResources.class, 1073741836);
    public static final CellException.EType eSheetIsProtected = new CellException.EType(UiResources.class, 1073741837);
    public static final CellException.EType eBookIsProtected = new CellException.EType(UiResources.class, 1073741847);

    public LockedCellException()
    {
        this(eLockedCells);
    }

    public LockedCellException(CellException.EType type)
    {
        super(type);
    }
}
