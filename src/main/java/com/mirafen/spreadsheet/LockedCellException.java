package com.mirafen.spreadsheet;

import com.mirafen.CellException;
import com.mirafen.ss.UiResources;
import com.mirafen.util.Axis;

/**
 * Thrown when an edit meets locked cells of a protected sheet, or a protected sheet or book, and
 * when the password of an encrypted file does not match (CryptoStream throws it as an Axis).
 */
public class LockedCellException extends Axis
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
