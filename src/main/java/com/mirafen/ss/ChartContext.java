/*
 * Gathers a chart shape's chart model, plot and palette, and keeps one selection, one location and
 * one bounds object that the accessors reset and return again, so an earlier result changes on the
 * next call.
 */
package com.mirafen.ss;

import app.chart.ChartSelection;
import app.chart.Plot;

import com.mirafen.paint.Palette;

class ChartContext implements ChartAccess {
  com.mirafen.spreadsheet.ChartShape control;
  Plot plot;
  app.chart.ChartModel chart;
  Palette palette;
  boolean flag;
  private ChartSelection selectionModel;
  private app.chart.LocationModel locationModel;
  private com.mirafen.paint.Bounds bounds;

  ChartContext(com.mirafen.spreadsheet.ChartShape chartControl, boolean value) {
     control = chartControl;
     flag = value;
     chart = control.getChart();
     // Read once here, so a later change to the chart's m_plot is not seen through this field.
     plot = chart.m_plot;
     palette = chart.getModelSource().getPalette();
     selectionModel = new ChartSelection(chart);
     locationModel = new app.chart.LocationModel();
     bounds = new com.mirafen.paint.Bounds();
  }


  ChartSelection getSelectionModel() {
    selectionModel.init();
    return selectionModel;
  }

  app.chart.LocationModel location() {
    locationModel.init(false);
    return locationModel;
  }

  com.mirafen.paint.Bounds resetBounds() {
    bounds.setBounds(0,0,0,0);
    return bounds;
  }
}
