/*
 * Abstract area anchor that also receives cell-edit callbacks and keeps itself in the sheet's
 * m_anchorsEx list. Its edit checks do nothing and its on* hooks all return false. Insertion and
 * deletion are wrapped in a flag, so a call that comes back into this anchor while super's update
 * runs is dropped. The direct variants add m_anchorsEx upkeep to what super maintains, and
 * subclasses must supply getClonedAnchor.
 */
package com.mirafen.spreadsheet;

import com.mirafen.ss.CellFormat;
import com.mirafen.ss.Sheet;

import com.mirafen.CellException;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

public abstract class SheetAnchor extends AreaAnchor implements CellEditListener {
    /**
     * True only while super's insert or delete runs. A nested call clears it as it returns, so
     * only the first nested call in one update is skipped.
     */
    private boolean inAnchorUpdate = false;

    public SheetAnchor(Sheet sheet, int row1, int col1, int row2, int col2, CellAnchor.EAnchorType anchorType, int type) {
        super(sheet, row1, col1, row2, col2, anchorType, type);
    }

    public void checkLocked(int row1, int col1, int row2, int col2, boolean editArray) throws EditException {
    }

    public void checkNewArrayFormula(int row1, int col1, int row2, int col2) throws EditException {
    }

    public void checkMultiSheetCellEdit(int row1, int col1, int row2, int col2) throws EditException {
    }

    public boolean onEntry(int row, int col, FormatHolder currencyFormat, boolean keepFormat) throws CellException {
        return false;
    }

    public boolean onFormat(int row1, int col1, int row2, int col2, CellFormat cellFormat) {
        return false;
    }

    public boolean onEditPaste(int row1, int col1, int row2, int col2, boolean includeFormats) {
        return false;
    }

    public boolean onEditPasteSpecial(int row1, int col1, int row2, int col2, short options) {
        return false;
    }

    /**
     * Ignores a call made while the anchor is already being inserted.
     */
    public void insertAnchor(Sheet sheet, boolean add) {
        if (inAnchorUpdate) {
            inAnchorUpdate = false;
            return;
        }
        inAnchorUpdate = true;
        super.insertAnchor(sheet, add);
        inAnchorUpdate = false;
    }

    public void deleteAnchor(Sheet sheet, boolean delete) {
        // A dead anchor is never deleted again.
        if (isDead() || inAnchorUpdate) {
            inAnchorUpdate = false;
            return;
        }
        inAnchorUpdate = true;
        super.deleteAnchor(sheet, delete);
        inAnchorUpdate = false;
    }

    public void insertAnchorDirect(Sheet sheet) {
        super.insertAnchorDirect(sheet);
        // and to anchorsEx
        sheet.m_anchorsEx.insert(this);
    }

    public void deleteAnchorDirect(Sheet sheet) {
        super.deleteAnchorDirect(sheet);
        // and from anchorsEx
        sheet.m_anchorsEx.delete(this);
    }

    public CopyableNode newInstance(UndoContext context) {
        // Copies made here are plain AreaAnchor objects built from this one, without this class's
        // hooks.
        return new AreaAnchor(this, context);
    }

    public void copy(ArrayValue source, UndoContext context) {
        super.copy(source, context);
    }

    public abstract CellAnchor getClonedAnchor(UndoContext context);
}
