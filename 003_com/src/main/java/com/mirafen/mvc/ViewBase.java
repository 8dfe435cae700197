package com.mirafen.mvc;

/**
 * The adapters of the workbook views: an adapter holds its panel and the panel's controller, and
 * the size that the window system gave it.
 */
public abstract class ViewBase extends ViewAdapter {

	protected PanelLayout view;
	protected Controller2 controller;
	/** The size of the adapter's area, as last laid out. */
	protected int boundWidth;
	protected int boundHeight;

	/** Joins the panel and its controller to this adapter. */
	public void init(PanelLayout view, Controller2 controller) {
		super.init(view, controller);
		this.view = view;
		this.controller = controller;
	}

	@Override
	public PanelLayout getView() {
		return view;
	}

	@Override
	public Controller2 getController() {
		return controller;
	}

	/** A window system panel, with an adapter of its own, that shows the given part of the view. */
	public abstract ui.PanelComponent createPanel(PanelLayout panel, Controller2 controller);

	/** Lets go of the panel and its controller. */
	@Override
	public void destroy() {
		super.destroy();
		view = null;
		controller = null;
	}
}
