/*
 * Drawing model that adds spreadsheet form controls to the view's active drawing. The inner API
 * converts FormControlType values to their short codes and shape anchors to client anchors, then
 * delegates to the outer methods. Those methods check that new shapes are allowed before building
 * a FormControl. getAPI returns null until createAPI has run.
 */
package com.mirafen.ss;

import com.mirafen.spreadsheet.FormControlType;
import com.mirafen.spreadsheet.FormControlTypes;
import com.mirafen.CellException;
import com.mirafen.drawing.ClientView;
import com.mirafen.drawing.ShapeDrawingModel;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.drawing.ShapeAnchor;
import com.mirafen.drawing.ShapeRegion;
import com.mirafen.util.ShapeException;

public class SpreadsheetFormControls extends ShapeDrawingModel {

	public class API extends ShapeDrawingModel.API implements FormControlApi {

		/**
		 * The result is cast to ChartShape, so a control of another class here would throw
		 * ClassCastException.
		 */
		public com.mirafen.spreadsheet.ChartShape addChart(ShapeAnchor shapeAnchor) throws ShapeException {		
			return (com.mirafen.spreadsheet.ChartShape) addFormControl(FormControlTypes.eControlChart, shapeAnchor);
		}

		public ShapeImpl addFormControl(FormControlType formType, ShapeAnchor shapeAnchor) throws ShapeException {
			// The anchor is mapped through the active drawing's client before the outer call.
			return SpreadsheetFormControls.this.addFormControl(formType.getValue(), 
					SpreadsheetFormControls.this.m_clientView.getActiveDrawing().getClient().getClientAnchor(null, shapeAnchor));
		}

		public ShapeAnchor createShapeAnchor(double midX, double midY, double width, double height) {
			ShapeAnchorImpl shapeAnchorImpl = new ShapeAnchorImpl();				
			shapeAnchorImpl.setBounds(midX, midY, width, height);
			return shapeAnchorImpl;
		}

		public void drawFormControl(FormControlType form)
		throws ShapeException {
			SpreadsheetFormControls.this.drawFormControl(form.getValue());
		}

		public FormControlType getDrawingModeFormControl() throws CellException {
			// The -1 from the outer method, meaning no form control is being drawn, is passed to
			// Helpers.getEFormControl unchanged.
			short formType = SpreadsheetFormControls.this.getDrawingModeFormControl();
			return Helpers.getEFormControl(formType);
		}


	}

	private API apiInstance;

	public SpreadsheetFormControls(ClientView clientView){
		super(clientView);
	}

	public ShapeImpl addFormControl(short formType, ShapeRegion shapeRegion) throws ShapeException {
		// Checked first, before the FormControl is built.
		m_clientView.getActiveDrawingClient().checkAllowNewShapes();

		FormControl shape= new FormControl(SSView.fromClientView((com.mirafen.mvc.ViewHandle) m_clientView), formType);

		return m_clientView.getActiveDrawing().addFormControl(shape, shapeRegion);
	}

	@Override
	public void createAPI() {
		apiInstance = new API();		
	}

	public void drawFormControl(short form) throws ShapeException{
		m_clientView.getActiveDrawingClient().checkAllowNewShapes();

		// Unlike addFormControl, the new control goes to the drawing controller rather than
		// straight into the active drawing.
		m_dgController.drawFormControl(new FormControl(SSView.fromClientView((com.mirafen.mvc.ViewHandle) m_clientView), form));		
	}

	@Override
	public DrawingAPI getAPI() {
		return apiInstance;
	}

	public short getDrawingModeFormControl(){
		// drawing mode type 2 means a form control is being drawn
		if (m_dgController.getDrawingModeType() != 2)
			return -1;
		else
			return m_dgController.getDrawingModeFormControlFactory().formType;
	}
}
