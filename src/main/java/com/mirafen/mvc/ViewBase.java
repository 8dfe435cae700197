package com.mirafen.mvc;

/**
 * The adapters of the workbook views: an adapter holds its view (the sheet view, or a panel such
 * as the edit bar) and the view's controller, and the size that the window system gave it.
 */
public abstract class ViewBase extends ViewAdapter {

	protected BaseView view;
	protected BaseController controller;
	/** The size of the adapter's area, as last laid out. */
	protected int boundWidth;
	protected int boundHeight;

	/** Joins the view and its controller to this adapter. */
	@Override
	public void init(ViewInfo view, ControllerInfo controller) {
		super.init(view, controller);
		this.view = view instanceof BaseView ? (BaseView) view : null;
		this.controller = controller instanceof BaseController ? (BaseController) controller : null;
	}

	/** Joins the panel and its controller to this adapter. */
	public void init(PanelLayout view, PanelController controller) {
		init((ViewInfo) view, (ControllerInfo) controller);
	}

	@Override
	public BaseView getView() {
		return view;
	}

	@Override
	public BaseController getController() {
		return controller;
	}

	/** A window system panel, with an adapter of its own, that shows the given part of the view. */
	public abstract ui.PanelComponent createPanel(PanelLayout panel, PanelController controller);

	/** Lets go of the view and its controller. */
	@Override
	public void destroy() {
		super.destroy();
		view = null;
		controller = null;
	}
}
