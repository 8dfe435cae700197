package com.mirafen.dialog;

import com.mirafen.View;

/** Edit / Delete: deletes the selection, shifting cells left or up, or its whole rows or columns. */
public class DeleteDlg extends ShiftDlg {

    public DeleteDlg(View view) {
        super(view, "Delete", new String[] {"Shift cells left", "Shift cells up", "Entire row", "Entire column"});
    }

    protected void apply() throws Exception {
        view.editDelete(getShiftType());
    }
}
