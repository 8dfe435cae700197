package com.mirafen.dialog;

import com.mirafen.View;

/** Insert / Cells: inserts cells at the selection, shifting cells right or down, or whole rows or columns. */
public class InsertDlg extends ShiftDlg {

    public InsertDlg(View view) {
        super(view, "Insert", new String[] {"Shift cells right", "Shift cells down", "Entire row", "Entire column"});
    }

    protected void apply() throws Exception {
        view.editInsert(getShiftType());
    }
}
