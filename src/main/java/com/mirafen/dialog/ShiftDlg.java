package com.mirafen.dialog;

import com.mirafen.View;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

/**
 * The choice of the insert and delete dialogs, as the view's shift types: 1 shifts cells
 * horizontally, 2 vertically, 3 takes whole rows, 4 whole columns.
 */
abstract class ShiftDlg extends BaseDialog {

    private final JRadioButton[] choices;

    ShiftDlg(View view, String title, String[] labels) {
        super(view, title, true);
        ButtonGroup group = new ButtonGroup();
        choices = new JRadioButton[labels.length];
        for (int i = 0; i < labels.length; i++) {
            choices[i] = new JRadioButton(labels[i], i == 1);
            group.add(choices[i]);
            grid.insert(this, getContentPane(), choices[i], 0, i);
        }
        addButtons(1);
    }

    short getShiftType() {
        for (int i = 0; i < choices.length; i++) {
            if (choices[i].isSelected()) {
                return (short) (i + 1);
            }
        }
        return 2;
    }
}
