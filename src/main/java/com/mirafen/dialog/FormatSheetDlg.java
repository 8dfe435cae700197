/*
 * Fixes the active sheet index when the dialog is built, fills every control from the view, and
 * adds a tab for each set bit of the mask; apply writes back only the tabs shown. The writes run
 * between view.getLock and releaseLock, with the release in finally, so an exception from any
 * setter still frees the lock. Because the index is kept, apply renames and protects the sheet
 * that was active when the dialog opened.
 */
package com.mirafen.dialog;

import com.mirafen.View;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Format / Sheet / Properties: the active sheet. The pages are chosen by the bits of the mask:
 * 1 general (name), 2 view (grid lines, headings, zero values, formulas), 4 protection,
 * 8 tabs, 16 zoom.
 */
public class FormatSheetDlg extends BaseDialog {

    private final int pages;
    private final int sheet;
    private final JTextField name, zoom;
    private final JCheckBox gridLines, rowHeading, colHeading, zeroValues, formulas, protect, showTabs;
    /**
     * The field starts empty, so the current password is never shown.
     */
    private final JPasswordField password = new JPasswordField(12);

    public FormatSheetDlg(View view, int pages) throws Exception {
        super(view, "Format Sheet", true);
        this.pages = pages;
        this.sheet = view.getSheet();
        JTabbedPane tabs = new JTabbedPane();
        name = textField(view.getSheetName(sheet), 20);
        if ((pages & 1) != 0) {
            tabs.addTab("General", page(new JLabel("Name:"), name));
        }
        gridLines = new JCheckBox("Gridlines", view.isShowGridLines());
        rowHeading = new JCheckBox("Row headings", view.isShowRowHeading());
        colHeading = new JCheckBox("Column headings", view.isShowColHeading());
        zeroValues = new JCheckBox("Zero values", view.isShowZeroValues());
        formulas = new JCheckBox("Formulas", view.isShowFormulas());
        if ((pages & 2) != 0) {
            tabs.addTab("View", page(gridLines, rowHeading, colHeading, zeroValues, formulas));
        }
        protect = new JCheckBox("Protect sheet", view.isSheetProtected(sheet));
        if ((pages & 4) != 0) {
            tabs.addTab("Protection", page(protect, new JLabel("Password:"), password));
        }
        showTabs = new JCheckBox("Show sheet tabs", view.getShowTabs() != 0);
        if ((pages & 8) != 0) {
            tabs.addTab("Tabs", page(showTabs));
        }
        zoom = textField(String.valueOf(view.getViewScale()), 4);
        if ((pages & 16) != 0) {
            tabs.addTab("Zoom", page(new JLabel("Zoom (%):"), zoom));
        }
        grid.insert(this, getContentPane(), tabs, 0, 0, 1, 3);
        addButtons(1);
    }

    private static JPanel page(Component... comps) {
        JPanel panel = new JPanel(new GridLayout(0, 1));
        for (Component c : comps) {
            panel.add(c);
        }
        return panel;
    }

    protected void apply() throws Exception {
        view.getLock();
        try {
            // The sheet is renamed only when the text differs, so an unchanged name makes no
            // setSheetName call.
            if ((pages & 1) != 0 && !name.getText().equals(view.getSheetName(sheet))) {
                view.setSheetName(sheet, name.getText());
            }
            if ((pages & 2) != 0) {
                view.setShowGridLines(gridLines.isSelected());
                view.setShowRowHeading(rowHeading.isSelected());
                view.setShowColHeading(colHeading.isSelected());
                view.setShowZeroValues(zeroValues.isSelected());
                view.setShowFormulas(formulas.isSelected());
            }
            if ((pages & 4) != 0) {
                // The password text is passed even when it is empty or the sheet is being
                // unprotected.
                view.setSheetProtected(sheet, protect.isSelected(), new String(password.getPassword()));
            }
            if ((pages & 8) != 0) {
                // A checked box passes 3 and an unchecked one passes 0. Any nonzero value checks
                // the box, so a value of 1 becomes 3 on OK.
                view.setShowTabs((short) (showTabs.isSelected() ? 3 : 0));
            }
            if ((pages & 16) != 0) {
                // The zoom is truncated, so 87.5 becomes 87.
                view.setViewScale((int) parseNumber(zoom.getText()));
            }
        } finally {
            view.releaseLock();
        }
    }
}
