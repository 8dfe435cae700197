/*
 * Supplies a do-nothing implementation of the formula-context, edit, controller and view listener
 * interfaces, so a subclass can override only the callbacks it needs. Apart from the single-cell
 * modified call, which forwards to the eight-argument form, every void callback has an empty body.
 * Queries answer false or null, and the edit and validation hooks hand their inputs straight back.
 */
package com.mirafen.spreadsheet;

import com.mirafen.CellException;
import com.mirafen.GRObject;
import com.mirafen.ModifyActionEvent;
import com.mirafen.paint.Palette;
import com.mirafen.ss.LockResult;
import com.mirafen.ss.Sheet;
import com.mirafen.util.CharBuffer;

/**
 * Listener implementation whose methods do nothing.
 */
public class NullViewListener implements com.mirafen.ss.FormulaContext, EditListener, ControllerListener, com.mirafen.ss.ViewListener {

    public void bookInited() {
    }

    public void modified() {
    }

    public void objectDblClicked(GRObject object) {
    }

    public void objectClicked(GRObject object) {
    }

    public void modified(int row, int column) {
        // Forwards with fixed bounds, so a subclass that overrides only the eight-argument form
        // also receives single-cell calls.
        modified(row, column, 32768, 1073741824, 32768, -2, -2, -2);
    }

    public void modified(int row1, int column1, int row2, int column2, int startRow, int startCol, int endRow, int endCol) {
    }

    public boolean hyperlinkClicked(String url, int shiftKey) {
        // No link is handled here; url and shiftKey are ignored and the answer is false.
        return false;
    }

    public void viewChanged() {
    }

    public void startRecalc() {
    }

    public void endRecalc(boolean recalcWasInterrupted) {
    }

    /**
     * Returns the flag unchanged, so the outcome depends only on manualEdit.
     */
    public boolean startEdit(CharBuffer editText, boolean manualEdit) {
        return manualEdit;
    }

    public boolean endEdit(CharBuffer editText, boolean manualEdit) {
        // As with startEdit, the result is only the manualEdit flag; editText is neither read nor
        // changed.
        return manualEdit;
    }

    public void endClipboard() {
    }

    /**
     * Declared to throw, but never does here.
     */
    public void bookUpdate(boolean beforeUpdate) throws java.lang.InterruptedException {
    }

    /**
     * No palette is supplied; the result is always null.
     */
    public Palette createPalette() {
        return null;
    }

    public com.mirafen.paint.TextLayout createTextLayout() {
        // As with createPalette, no text layout is created, so callers always get null.
        return null;
    }

    /**
     * Passes the given style back unchanged.
     */
    public short validationFailed(Sheet sheet, int row, int col, short style, CharBuffer errortitle, CharBuffer errormessage) {
        return style;
    }

    public void cancelEdit() {
    }

    /**
     * Reports false without changing any height.
     */
    public boolean setRowHeightAuto(Sheet sheet, int row1, int row2, int top, int bottom, boolean selectedCells) throws CellException {
        return false;
    }

    public boolean setColumnWidthAuto(Sheet sheet, int col1, int col2, int top, int bottom, boolean selectedCells) throws CellException {
        // Mirrors setRowHeightAuto: no width changes and false is returned, while the LockResult
        // overload below does nothing at all.
        return false;
    }

    public void setColumnWidthAuto(Sheet sheet, LockResult range) throws CellException {
    }

    public void selectionChanged() {
    }

    public Object getBookModel() {
        // There is no book model to give, so null is returned.
        return null;
    }

    public void showError(String message) {
    }

    public void objectValueChanged(GRObject object) {
    }

    public void objectGotFocus(GRObject object) {
    }

    public void objectLostFocus(GRObject object) {
    }

    public void viewUpdate() {
    }

    public boolean richStartModified(ModifyActionEvent.ModifyAction action, int sheet, int row1, int col1, int row2,
            int col2, int targetSheet, int targetRow1, int targetCol1, int targetRow2, int targetCol2) {
        // Returns false without looking at the action or at either range; richEndModified, which
        // follows, is empty.
        return false;
    }

    public void richEndModified(ModifyActionEvent.ModifyAction action, int sheet, int row1, int col1, int row2,
            int col2, int targetSheet, int targetRow1, int targetCol1, int targetRow2, int targetCol2) {
    }
}
