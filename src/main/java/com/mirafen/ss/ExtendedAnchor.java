package com.mirafen.ss;

import com.mirafen.CellException;
import com.mirafen.util.EditException;

/**
 * An anchor that takes part in edits of the cells under it: it can veto an edit, take over an
 * entry, or handle a paste itself. The sheet keeps these anchors in m_anchorsEx and asks them before
 * it changes the cells. The interface that com.mirafen.spreadsheet calls CellEditListener.
 */
public interface ExtendedAnchor extends CellAnchor
{
    void checkLocked(int refRow1, int refCol1, int refRow2, int refCol2, boolean allCrossesLocked) throws EditException;

    void checkNewArrayFormula(int refRow1, int refCol1, int refRow2, int refCol2) throws EditException;

    void checkMultiSheetCellEdit(int refRow1, int refCol1, int refRow2, int refCol2) throws EditException;

    /**
     * @return true when the anchor has taken the entry, so that no cell is written.
     */
    boolean onEntry(int row, int col, EntryInfo entry, boolean singleCell) throws CellException;

    /**
     * @return true when the anchor has handled the paste, so that the sheet does not paste.
     */
    boolean onEditPaste(int row1, int col1, int bottomRightRow, int bottomRightColumn, boolean transpose) throws EditException;

    boolean onEditPasteSpecial(int row1, int col1, int row2, int col2, short startMode) throws EditException;
}
