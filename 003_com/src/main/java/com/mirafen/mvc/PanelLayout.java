package com.mirafen.mvc;

/**
 * The views of the workbook: the sheet view, the edit bar and the views of controls on sheets.
 */
public abstract class PanelLayout extends BaseView {

	protected PanelLayout(Model model, ViewAdapter adapter) {
		super(model, adapter);
	}
}
