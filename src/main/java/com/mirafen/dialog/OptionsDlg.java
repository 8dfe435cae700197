/*
 * Shows a tabbed options dialog whose tabs are picked by a bit mask and filled from the view's
 * current settings, then writes them back to the view when applied. The constructor builds every
 * control from a view getter whatever the mask, but adds a tab only when its bit is set. Apply
 * tests the same bits, so only the tabs shown are written back. For example, a mask of 5 (bits 1
 * and 4) shows Calculation and View, and apply leaves the editing and general settings untouched.
 * A mask of 0 shows no tabs, and apply changes nothing.
 */
package com.mirafen.dialog;

import com.mirafen.View;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Tools / Options. The pages are chosen by the bits of the mask: 1 calculation, 2 editing,
 * 4 view, 8 general.
 */
public class OptionsDlg extends BaseDialog {

    /**
     * The mask as given. Apply must test the same bits as the constructor so that it never writes
     * settings from a tab that was not shown.
     */
    private final int pages;
    private final JCheckBox autoRecalc, iteration, precisionAsDisplayed;
    private final JTextField iterationMax, iterationMaxChange;
    private final JCheckBox inCellEditing, enterMovesDown, autoFill, moveRange, allowDelete;
    private final JCheckBox editBar, formulas, zeroValues, gridLines, rowHeading, colHeading;
    private final JCheckBox allowResize, allowSelections, allowObjSelections, scrollToLastRC;

    public OptionsDlg(View view, int pages) {
        super(view, "Options", true);
        this.pages = pages;
        JTabbedPane tabs = new JTabbedPane();

        autoRecalc = new JCheckBox("Automatic recalculation", view.isAutoRecalc());
        iteration = new JCheckBox("Iteration", view.isIterationEnabled());
        precisionAsDisplayed = new JCheckBox("Precision as displayed", view.isPrecisionAsDisplayed());
        // Both iteration limits are edited as text, seeded with the view's values, and turned back
        // into numbers only in apply.
        iterationMax = textField(String.valueOf(view.getIterationMax()), 6);
        iterationMaxChange = textField(String.valueOf(view.getIterationMaxChange()), 6);
        // Each control is built before its bit is tested. This way every final field is assigned,
        // and the controls of a hidden tab simply never reach a tab.
        if ((pages & 1) != 0) {
            tabs.addTab("Calculation", page(autoRecalc, iteration, iterationMax, iterationMaxChange, precisionAsDisplayed));
        }

        inCellEditing = new JCheckBox("Edit directly in cell", view.isAllowInCellEditing());
        enterMovesDown = new JCheckBox("Move selection after Enter", view.isEnterMovesDown());
        autoFill = new JCheckBox("Allow cell drag and drop", view.isAllowAutoFill());
        moveRange = new JCheckBox("Allow moving ranges", view.isAllowMoveRange());
        allowDelete = new JCheckBox("Allow delete", view.isAllowDelete());
        if ((pages & 2) != 0) {
            tabs.addTab("Edit", page(inCellEditing, enterMovesDown, autoFill, moveRange, allowDelete));
        }

        editBar = new JCheckBox("Formula bar", view.isShowEditBar());
        formulas = new JCheckBox("Formulas", view.isShowFormulas());
        zeroValues = new JCheckBox("Zero values", view.isShowZeroValues());
        gridLines = new JCheckBox("Gridlines", view.isShowGridLines());
        rowHeading = new JCheckBox("Row headings", view.isShowRowHeading());
        colHeading = new JCheckBox("Column headings", view.isShowColHeading());
        if ((pages & 4) != 0) {
            tabs.addTab("View", page(editBar, formulas, zeroValues, gridLines, rowHeading, colHeading));
        }

        allowResize = new JCheckBox("Allow resizing rows and columns", view.isAllowResize());
        allowSelections = new JCheckBox("Allow selections", view.isAllowSelections());
        allowObjSelections = new JCheckBox("Allow object selections", view.isAllowObjSelections());
        scrollToLastRC = new JCheckBox("Scroll to the last row and column only", view.isScrollToLastRC());
        if ((pages & 8) != 0) {
            tabs.addTab("General", page(allowResize, allowSelections, allowObjSelections, scrollToLastRC));
        }

        grid.insert(this, getContentPane(), tabs, 0, 0, 1, 3);
        addButtons(1);
    }

    /**
     * Stacks the controls in one column with as many rows as there are controls (a GridLayout row
     * count of 0). The two iteration text fields are recognised by identity and wrapped in a
     * two-cell row with their label. The caller therefore passes them bare, and the label is
     * chosen by which field it is.
     */
    private JPanel page(java.awt.Component... comps) {
        JPanel panel = new JPanel(new GridLayout(0, 1));
        for (java.awt.Component c : comps) {
            if (c == iterationMax || c == iterationMaxChange) {
                JPanel row = new JPanel(new GridLayout(1, 2));
                row.add(new javax.swing.JLabel(c == iterationMax ? "Maximum iterations:" : "Maximum change:"));
                row.add(c);
                c = row;
            }
            panel.add(c);
        }
        return panel;
    }

    protected void apply() throws Exception {
        if ((pages & 1) != 0) {
            view.setAutoRecalc(autoRecalc.isSelected());
            view.setIterationEnabled(iteration.isSelected());
            // The cast to int drops any fraction the parsed value has, so 10.9 would give 10
            // iterations. The maximum change is passed as parsed, fraction included.
            view.setIterationMax((int) parseNumber(iterationMax.getText()));
            view.setIterationMaxChange(parseNumber(iterationMaxChange.getText()));
            view.setPrecisionAsDisplayed(precisionAsDisplayed.isSelected());
        }
        if ((pages & 2) != 0) {
            view.setAllowInCellEditing(inCellEditing.isSelected());
            view.setEnterMovesDown(enterMovesDown.isSelected());
            view.setAllowAutoFill(autoFill.isSelected());
            view.setAllowMoveRange(moveRange.isSelected());
            view.setAllowDelete(allowDelete.isSelected());
        }
        if ((pages & 4) != 0) {
            view.setShowEditBar(editBar.isSelected());
            view.setShowFormulas(formulas.isSelected());
            view.setShowZeroValues(zeroValues.isSelected());
            view.setShowGridLines(gridLines.isSelected());
            view.setShowRowHeading(rowHeading.isSelected());
            view.setShowColHeading(colHeading.isSelected());
        }
        if ((pages & 8) != 0) {
            view.setAllowResize(allowResize.isSelected());
            view.setAllowSelections(allowSelections.isSelected());
            view.setAllowObjectSelections(allowObjSelections.isSelected());
            view.setScrollToLastRC(scrollToLastRC.isSelected());
        }
    }
}
