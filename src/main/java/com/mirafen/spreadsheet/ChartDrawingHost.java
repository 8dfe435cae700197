/*
 * Declares the drawing-event host that builds a placed shape anchor from a position and size. It
 * then adds a chart or a form control onto that anchor.
 */
package com.mirafen.spreadsheet;

import com.mirafen.CellException;
import com.mirafen.drawing.DrawingEvents;
import com.mirafen.drawing.Shape;
import com.mirafen.util.Axis;

public interface ChartDrawingHost extends DrawingEvents {
  
  PlacedShape createShapeAnchor(double x, double y, double width, double height);
  
  ChartShape.API addChart(PlacedShape placed) throws Axis;
  
  Shape addFormControl(FormControlType control, PlacedShape placed) throws Axis;
  
  FormControlType getDrawingModeFormControl() throws CellException;

  void drawFormControl(FormControlType type)
      throws Axis;
  
}
