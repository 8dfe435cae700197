package com.mirafen;

import com.mirafen.spreadsheet.ChartException;
import com.mirafen.spreadsheet.ChartShape;
import com.mirafen.spreadsheet.EditException;

/**
 * The graphic object of a chart on a sheet: a GRObject over the chart's shape that also hands
 * out the chart itself and its data range (the range the series are read from, and whether a
 * series is a row or a column of it).
 */
public class GRChart extends GRObject {

    private final ChartShape chart;

    public GRChart(ChartShape chart) {
        super(chart);
        this.chart = chart;
    }

    /** The chart shape, the object that the chart's API works on. */
    public ChartShape getFcChart() {
        return chart;
    }

    /** The chart shape, whose getChart() is the chart model to draw. */
    public ChartShape getFcChartImpl() {
        return chart;
    }

    /** The data range as a formula text (such as Sheet1!$A$1:$C$5); null for a pivot chart. */
    public String getLinkRange() {
        return chart.getLinkRange();
    }

    public boolean isSeriesInRows() {
        return chart.isSeriesInRows();
    }

    /** Reads the series anew from the range, each row (or column) one series. */
    public void setLinkRange(String range, boolean seriesInRows) throws EditException, ChartException {
        chart.setLinkRange(range, seriesInRows);
    }
}
