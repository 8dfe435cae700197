/*
 * Shows the active row's height and, on apply, sets the entered height on every row of each
 * selected range while holding the view lock.
 */
package com.mirafen.dialog;

import com.mirafen.RangeRef;
import com.mirafen.View;

import javax.swing.JTextField;

/** Format / Row / Height: the active row's height in points; OK sets the rows of every selected range. */
public class RowHeightDlg extends SizerDlg {

    private final JTextField height;

    public RowHeightDlg(View view) throws Exception {
        super(view, "Row Height", true);
        setValues(view.getRowHeight(view.getActiveRow()), 3);
        height = textField(formatValueIn(4), 8);
        addRow("Row height (points):", height, 0);
        addButtons(2);
    }

    protected void apply() throws Exception {
        parseAndSet(height.getText(), 4);
        // Converts from unit 4, the one the field is formatted in, to unit 3, the one setValues
        // was given. The int cast drops any fraction left after converting.
        int twips = (int) convertValue(parseNumber(height.getText()), (short) 4, (short) 3);
        view.getLock();
        try {
            for (RangeRef range : selections()) {
                view.setRowHeight(range.getRow1(), range.getRow2(), twips, false, false);
            }
        } finally {
            view.releaseLock();
        }
    }
}
