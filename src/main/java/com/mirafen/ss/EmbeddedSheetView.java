package com.mirafen.ss;

/**
 * The view of a sheet embedded in the sheet (type 32767). The model of this kind of control is not part of this build, so it shows and
 * hit-tests as a plain control shape.
 */
public class EmbeddedSheetView extends ControlShape {

	public EmbeddedSheetView(SSView view, com.mirafen.mvc.ViewAdapter adapter) {
		super(view, adapter);
	}
}
