package com.mirafen.mvc;

/**
 * The controllers of the workbook views and their panels.
 */
public abstract class Controller2 extends BaseController {

	protected Controller2(PanelLayout view) {
		super(view);
	}

	public PanelLayout getPanel() {
		return (PanelLayout) getView();
	}
}
