package com.mirafen.spreadsheet;

public class ClipboardUndoableEdit extends UndoableEdit {
    public ClipboardUndoableEdit(View view, String name) {
        super(view, name);
    }

    /**
     * Maps the flag to one of two fixed copy-type codes.
     */
    protected short getCopyType(boolean copyType) {
        return copyType ? (short) 16386 : (short) -32766;
    }
}
