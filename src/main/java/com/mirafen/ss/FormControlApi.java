package com.mirafen.ss;

import com.mirafen.CellException;
import com.mirafen.drawing.ShapeAnchor;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.spreadsheet.FormControlType;
import com.mirafen.util.ShapeException;

/**
 * The drawing API of a sheet with its form controls: charts, combo boxes and the other controls
 * added at an anchor or drawn with the mouse.
 */
public interface FormControlApi extends DrawingAPI
{
    com.mirafen.spreadsheet.ChartShape addChart(ShapeAnchor shapeAnchor) throws ShapeException;

    ShapeImpl addFormControl(FormControlType formType, ShapeAnchor shapeAnchor) throws ShapeException;

    ShapeAnchor createShapeAnchor(double midX, double midY, double width, double height);

    void drawFormControl(FormControlType form) throws ShapeException;

    FormControlType getDrawingModeFormControl() throws CellException;
}
