/*
 * Shows a tabbed page-setup dialog whose tabs are picked by a bit mask and seeded from the view's
 * print settings, then writes them back when applied. The constructor reads every setting whatever
 * the mask, and adds only the tabs whose bits are set. Apply tests the same bits, so settings on
 * tabs not shown stay as the view had them. All of apply runs between getLock and releaseLock. The
 * release sits in a finally, so it happens even when a number fails to parse partway through.
 */
package com.mirafen.dialog;

import com.mirafen.View;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * File / Page Setup. The pages are chosen by the bits of the mask: 1 page (orientation, scale),
 * 2 margins (inches), 4 header and footer, 8 sheet (print area, titles, grid lines, headings).
 */
public class PageSetupDlg extends BaseDialog {

    /**
     * The same mask the constructor used to pick tabs. Apply relies on it to skip the controls of
     * hidden tabs.
     */
    private final int pages;
    private final JRadioButton portrait = new JRadioButton("Portrait");
    private final JRadioButton landscape = new JRadioButton("Landscape");
    private final JRadioButton scaleTo = new JRadioButton("Adjust to (%):");
    private final JRadioButton fitTo = new JRadioButton("Fit to pages wide / tall:");
    private final JTextField scale, fitWide, fitTall;
    private final JTextField top, bottom, left, right, header, footer;
    private final JCheckBox hCenter, vCenter;
    private final JTextField headerText, footerText;
    private final JTextField printArea, printTitles;
    private final JCheckBox gridLines, rowColHeadings, noColor, leftToRight;

    public PageSetupDlg(View view, int pages) throws Exception {
        super(view, "Page Setup", true);
        this.pages = pages;
        JTabbedPane tabs = new JTabbedPane();

        ButtonGroup orientation = new ButtonGroup();
        orientation.add(portrait);
        orientation.add(landscape);
        (view.isPrintLandscape() ? landscape : portrait).setSelected(true);
        ButtonGroup scaling = new ButtonGroup();
        scaling.add(scaleTo);
        scaling.add(fitTo);
        (view.isPrintScaleFitToPage() ? fitTo : scaleTo).setSelected(true);
        // The percent and the two fit counts are all shown whichever scaling mode is selected.
        // Apply passes all three together with the mode.
        scale = textField(String.valueOf(view.getPrintScale()), 4);
        fitWide = textField(String.valueOf(view.getPrintScaleFitHPages()), 4);
        fitTall = textField(String.valueOf(view.getPrintScaleFitVPages()), 4);
        if ((pages & 1) != 0) {
            tabs.addTab("Page", page(portrait, landscape, scaleTo, scale, fitTo, pair(fitWide, fitTall)));
        }

        // Margins are shown as the view returns them and parsed back without a cast, so fractions
        // of an inch are kept.
        top = textField(String.valueOf(view.getPrintTopMargin()), 5);
        bottom = textField(String.valueOf(view.getPrintBottomMargin()), 5);
        left = textField(String.valueOf(view.getPrintLeftMargin()), 5);
        right = textField(String.valueOf(view.getPrintRightMargin()), 5);
        header = textField(String.valueOf(view.getPrintHeaderMargin()), 5);
        footer = textField(String.valueOf(view.getPrintFooterMargin()), 5);
        hCenter = new JCheckBox("Center horizontally", view.isPrintHCenter());
        vCenter = new JCheckBox("Center vertically", view.isPrintVCenter());
        if ((pages & 2) != 0) {
            tabs.addTab("Margins", page(new JLabel("Top:"), top, new JLabel("Bottom:"), bottom,
                    new JLabel("Left:"), left, new JLabel("Right:"), right, new JLabel("Header:"), header,
                    new JLabel("Footer:"), footer, hCenter, vCenter));
        }

        headerText = textField(view.getPrintHeader(), 24);
        footerText = textField(view.getPrintFooter(), 24);
        if ((pages & 4) != 0) {
            tabs.addTab("Header/Footer", page(new JLabel("Header:"), headerText, new JLabel("Footer:"), footerText));
        }

        printArea = textField(view.getPrintArea(), 20);
        printTitles = textField(view.getPrintTitles(), 20);
        gridLines = new JCheckBox("Gridlines", view.isPrintGridLines());
        // One box stands for two view settings. It starts checked only when both row and column
        // headings print, and apply writes its state to both. A sheet that prints only one of them
        // therefore ends with both or neither once the Sheet tab is applied.
        rowColHeadings = new JCheckBox("Row and column headings", view.isPrintRowHeading() && view.isPrintColHeading());
        noColor = new JCheckBox("Black and white", view.isPrintNoColor());
        leftToRight = new JCheckBox("Over, then down", view.isPrintLeftToRight());
        if ((pages & 8) != 0) {
            tabs.addTab("Sheet", page(new JLabel("Print area:"), printArea, new JLabel("Print titles:"), printTitles,
                    gridLines, rowColHeadings, noColor, leftToRight));
        }

        grid.insert(this, getContentPane(), tabs, 0, 0, 1, 3);
        addButtons(1);
    }

    /**
     * Puts the two fit counts side by side so they take a single row of the tab.
     */
    private static JPanel pair(Component a, Component b) {
        JPanel panel = new JPanel(new GridLayout(1, 2));
        panel.add(a);
        panel.add(b);
        return panel;
    }

    /**
     * Places one component per row in a single column. On the margins and sheet tabs, each label
     * therefore sits on its own row, directly above its field.
     */
    private static JPanel page(Component... comps) {
        JPanel panel = new JPanel(new GridLayout(0, 1));
        for (Component c : comps) {
            panel.add(c);
        }
        return panel;
    }

    protected void apply() throws Exception {
        // The lock is taken before any setter runs. A parse failure midway leaves the setters
        // already called in effect, and the finally still releases the lock.
        view.getLock();
        try {
            if ((pages & 1) != 0) {
                view.setPrintLandscape(landscape.isSelected());
                // The percent, the fit mode and both fit counts go through one call. All three
                // numbers are cast to int, which drops any fraction.
                view.setPrintScale((int) parseNumber(scale.getText()), fitTo.isSelected(),
                        (int) parseNumber(fitTall.getText()), (int) parseNumber(fitWide.getText()));
            }
            if ((pages & 2) != 0) {
                view.setPrintTopMargin(parseNumber(top.getText()));
                view.setPrintBottomMargin(parseNumber(bottom.getText()));
                view.setPrintLeftMargin(parseNumber(left.getText()));
                view.setPrintRightMargin(parseNumber(right.getText()));
                view.setPrintHeaderMargin(parseNumber(header.getText()));
                view.setPrintFooterMargin(parseNumber(footer.getText()));
                view.setPrintHCenter(hCenter.isSelected());
                view.setPrintVCenter(vCenter.isSelected());
            }
            if ((pages & 4) != 0) {
                view.setPrintHeader(headerText.getText());
                view.setPrintFooter(footerText.getText());
            }
            if ((pages & 8) != 0) {
                view.setPrintArea(printArea.getText());
                view.setPrintTitles(printTitles.getText());
                view.setPrintGridLines(gridLines.isSelected());
                view.setPrintRowHeading(rowColHeadings.isSelected());
                view.setPrintColHeading(rowColHeadings.isSelected());
                view.setPrintNoColor(noColor.isSelected());
                view.setPrintLeftToRight(leftToRight.isSelected());
            }
        } finally {
            view.releaseLock();
        }
    }
}
