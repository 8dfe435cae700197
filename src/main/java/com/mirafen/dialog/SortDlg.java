/*
 * Builds a sort dialog over the first selected range, captured when the dialog opens, with an
 * orientation choice and three key rows. On apply it passes the view the range's corners, the
 * orientation and the chosen keys.
 */
package com.mirafen.dialog;

import com.mirafen.RangeRef;
import com.mirafen.View;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.ButtonGroup;

/**
 * Edit / Sort: sorts the selection by up to three keys, each a column (or row) of the selection,
 * ascending or descending; the view takes the keys as 1-based offsets, negative for descending.
 */
public class SortDlg extends BaseDialog {

    private final RangeRef range;
    private final JRadioButton byRows = new JRadioButton("Sort rows (keys are columns)", true);
    private final JRadioButton byCols = new JRadioButton("Sort columns (keys are rows)");
    private final JComboBox<String>[] keys;
    private final JCheckBox[] descending;

    /**
     * Needed because an array of a generic type cannot be created, so keys is made from a raw
     * JComboBox array.
     */
    @SuppressWarnings("unchecked")
    public SortDlg(View view) throws Exception {
        super(view, "Sort", true);
        range = view.getSelection(0);
        ButtonGroup group = new ButtonGroup();
        group.add(byRows);
        group.add(byCols);
        grid.insert(this, getContentPane(), byRows, 0, 0, 2, 1);
        grid.insert(this, getContentPane(), byCols, 0, 1, 2, 1);
        keys = new JComboBox[3];
        descending = new JCheckBox[3];
        // The key lists cover the longer side of the range, so either orientation has enough
        // entries. For example, B2:D10 spans 3 columns and 9 rows, so n = 9 and each list offers
        // (none) followed by 1 to 9.
        int n = Math.max(range.getCol2() - range.getCol1(), range.getRow2() - range.getRow1()) + 1;
        for (int k = 0; k < 3; k++) {
            keys[k] = new JComboBox<>();
            keys[k].addItem("(none)");
            for (int i = 1; i <= n; i++) {
                keys[k].addItem(String.valueOf(i));
            }
            // Item index i is key offset i, with (none) at index 0. The first key therefore starts
            // at 1, and the others start at (none).
            keys[k].setSelectedIndex(k == 0 ? 1 : 0);
            descending[k] = new JCheckBox("Descending");
            addRow(k == 0 ? "Sort by:" : "Then by:", keys[k], k + 2);
            grid.insert(this, getContentPane(), descending[k], 2, k + 2);
        }
        addButtons(3);
    }

    /** The keys chosen, in order, up to the first "(none)". */
    int[] getKeys() {
        int count = 0;
        // Counting stops at the first (none), so any key after a gap is dropped. For example, keys
        // of 2 descending, then (none), then 1 give [-2].
        while (count < keys.length && keys[count].getSelectedIndex() > 0) {
            count++;
        }
        int[] result = new int[count];
        for (int k = 0; k < count; k++) {
            int key = keys[k].getSelectedIndex();
            result[k] = descending[k].isSelected() ? -key : key;
        }
        return result;
    }

    protected void apply() throws Exception {
        view.sort(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), byRows.isSelected(), getKeys());
    }
}
