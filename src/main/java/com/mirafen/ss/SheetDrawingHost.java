package com.mirafen.ss;

import com.mirafen.spreadsheet.PlacedShape;
import com.mirafen.spreadsheet.FormControlType;
import com.mirafen.spreadsheet.FormControlTypes;
import com.mirafen.drawing.ShapeApi;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.util.ShapeException;

/**
 * @exclude Internal class, please ignore.
 */
public interface SheetDrawingHost extends ShapeApi
{
	/**
	 * Add a chart to the sheet.
	 *
	 * @param   rect41Positioning 	position of chart
	 *
	 * @return   	com.mirafen.spreadsheet.ChartShape 		chart control
	 *
	 * @exception 	ShapeException 		if the chart could not be created 
	 */
	com.mirafen.spreadsheet.ChartShape addChart(PlacedShape rect41Positioning) throws ShapeException;

	/**
	 * Add a form control shape to the sheet.
	 *
	 * @param   iControlType 	type of control
	 * @param   rect41Positioning 	position of control
	 *
	 * @return   	ShapeImpl 		shape
	 *
	 * @exception 	ShapeException 		if the control could not be created 
	 */
	ShapeImpl addFormControl(FormControlType iControlType, PlacedShape rect41Positioning) throws ShapeException;

}
