/*
 * Declares how a container adds a form control or a chart at a placed anchor, on top of the
 * drawing events it inherits.
 */
package com.mirafen.ss;

import com.mirafen.drawing.Shape;
import com.mirafen.drawing.DrawingEvents;
import com.mirafen.spreadsheet.ChartShape;
import com.mirafen.spreadsheet.FormControlType;
import com.mirafen.spreadsheet.PlacedShape;
import com.mirafen.util.ShapeOperationException;

public interface ShapeContainer extends DrawingEvents
{
	/**
	 * Both add methods signal failure by throwing ShapeOperationException.
	 */
	public Shape addFormControl(FormControlType type, PlacedShape anchor) throws ShapeOperationException;
	/**
	 * Unlike addFormControl, this returns the chart's API type rather than a plain Shape.
	 */
	public ChartShape.API addChart(PlacedShape anchor) throws ShapeOperationException;
}
