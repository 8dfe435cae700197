package com.mirafen;

/**
 * A chart on a sheet, as the public API shows it: a shape object over the chart's graphic
 * object.
 */
public class ChartShape
    extends ShapeObj {

  ChartShape(com.mirafen.spreadsheet.ChartShape chart) {
    super(new GRChart(chart), (short) 3);
  }

  ChartShape(com.mirafen.spreadsheet.ChartShape.API chart) {
    this(com.mirafen.spreadsheet.ChartShape.fromFcChart(chart));
  }
}
