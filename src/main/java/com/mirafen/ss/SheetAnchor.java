package com.mirafen.ss;

import com.mirafen.CellException;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.EditException;

/**
 * An area anchor that takes part in the edits of its cells (the pivot table's anchors): it is
 * kept in the sheet's m_anchorsEx as well, which the sheet asks before it changes cells. The
 * class that com.mirafen.spreadsheet holds as SheetAnchor.
 */
public abstract class SheetAnchor extends AreaAnchor implements ExtendedAnchor
{
    /**
     * Set while the base insert or delete runs, so a nested call back into this anchor returns at
     * once.
     */
    private boolean inAnchorUpdate = false;

    public SheetAnchor(Sheet sheet, int row1, int col1, int row2, int col2, EAnchorType anchorType, int flags)
    {
        super(sheet, row1, col1, row2, col2, anchorType, flags);
    }

    /**
     * These checks accept every edit, and the on* handlers below take none of them over.
     */
    public void checkLocked(int row1, int col1, int row2, int col2, boolean allCrossesLocked) throws EditException
    {
    }

    public void checkNewArrayFormula(int row1, int col1, int row2, int col2) throws EditException
    {
    }

    public void checkMultiSheetCellEdit(int row1, int col1, int row2, int col2) throws EditException
    {
    }

    public boolean onEntry(int row, int col, EntryInfo entry, boolean singleCell) throws CellException
    {
        return false;
    }

    public boolean onEditPaste(int row1, int col1, int row2, int col2, boolean transpose) throws EditException
    {
        return false;
    }

    public boolean onEditPasteSpecial(int row1, int col1, int row2, int col2, short options) throws EditException
    {
        return false;
    }

    /**
     * Ignores a call made while the anchor is already being inserted.
     */
    public void insertAnchor(Sheet sheet, boolean link)
    {
        if (inAnchorUpdate)
        {
            inAnchorUpdate = false;
            return;
        }
        inAnchorUpdate = true;
        super.insertAnchor(sheet, link);
        inAnchorUpdate = false;
    }

    public void deleteAnchor(Sheet sheet, boolean unlink)
    {
        // A dead anchor is not removed again.
        if (isDead() || inAnchorUpdate)
        {
            inAnchorUpdate = false;
            return;
        }
        inAnchorUpdate = true;
        super.deleteAnchor(sheet, unlink);
        inAnchorUpdate = false;
    }

    /**
     * Each direct insert is matched by deleteAnchorDirect, so m_anchorsEx stays in step with the
     * sheet's anchors.
     */
    public void insertAnchorDirect(Sheet sheet)
    {
        super.insertAnchorDirect(sheet);
        sheet.m_anchorsEx.insert(this);
    }

    public void deleteAnchorDirect(Sheet sheet)
    {
        super.deleteAnchorDirect(sheet);
        sheet.m_anchorsEx.delete(this);
    }

    /**
     * Each subclass supplies its own clone.
     */
    public abstract CellAnchor getClonedAnchor(ComputeContext context);
}
