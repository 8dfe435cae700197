/*
 * Edits a chart's data range and series orientation in a modal dialog. The constructor fills the
 * text field and the radio pair from the chart, and OK passes both back in one setLinkRange call.
 */
package com.mirafen.dialog;

import com.mirafen.GRChart;
import com.mirafen.View;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/** Format / Object on a chart: the chart's data range and whether its series are in rows or columns. */
public class ChartDataRangeDlg extends BaseDialog {

    private final GRChart chart;
    private final JTextField range;
    private final JRadioButton inRows = new JRadioButton("Series in rows");
    private final JRadioButton inColumns = new JRadioButton("Series in columns");

    public ChartDataRangeDlg(View view, GRChart chart) throws Exception {
        super(view, "Chart Data Range", true);
        this.chart = chart;
        String link = chart.getLinkRange();
        // A chart with no link range starts with an empty field rather than the text null.
        range = textField(link != null ? link : "", 24);
        // The group keeps one orientation selected at a time, so inRows.isSelected() alone tells
        // which one applies.
        ButtonGroup group = new ButtonGroup();
        group.add(inRows);
        group.add(inColumns);
        (chart.isSeriesInRows() ? inRows : inColumns).setSelected(true);
        addRow("Data range:", range, 0);
        grid.insert(this, getContentPane(), inRows, 1, 1);
        grid.insert(this, getContentPane(), inColumns, 1, 2);
        addButtons(2);
    }

    protected void apply() throws Exception {
        // If this throws, BaseDialog.onOK shows the message and keeps the dialog open.
        chart.setLinkRange(range.getText(), inRows.isSelected());
    }
}
