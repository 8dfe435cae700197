/*
 * Undoable edit made from a view and a name; its one addition maps a flag to one of two copy-type
 * codes.
 */
package com.mirafen.spreadsheet;

import com.mirafen.ss.SSView;
import com.mirafen.ss.UndoableEdit;

public class ClipboardUndoableEdit extends UndoableEdit {
    public ClipboardUndoableEdit(SSView view, String name) {
        super(view, name);
    }

    protected short getCopyType(boolean copyType) {
        return copyType ? (short) 16386 : (short) -32766;
    }
}
