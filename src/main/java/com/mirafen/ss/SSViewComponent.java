package com.mirafen.ss;

import com.mirafen.spreadsheet.Controller;

import com.mirafen.mvc.BaseController;
import com.mirafen.mvc.ControllerPart;

/**
 * Convenience base class that holds a {@link CellPositionCache position
 * cache}.
 */
public class SSViewComponent extends ControllerPart {

	protected Controller controller;

	protected CellPositionCache positionCache;

	/**
	 * Generic constructor used by controller components.
	 * 
	 * @param parent
	 *            Controller that created this instance.
	 * @param controller
	 *            the spreadsheet controller
	 * @param id
	 *            Type of the controller component
	 */
	protected SSViewComponent(BaseController parent, Controller controller, short id) {
		super(parent, id);
		this.controller = controller;
		// initPositionCache runs inside the constructor, so an override runs before subclass
		// fields are initialised. controller is assigned first so that the default cache can use
		// it.
		initPositionCache();
	}

	/**
	 * Override to set {@link #positionCache} if the component should have one.
	 */
	protected void initPositionCache() {
		// The component itself is the location source, so the cache follows this component's x and
		// y.
		this.positionCache = new CellPositionCache(this, controller);
	}

	/**
	 * @return the view that contains the component
	 */
	public SSView getSSView() {
		return (SSView) controller.getView();
	}

	/**
	 * @return the workbook
	 */
	public Book getBook()
	{
		return getSSView().getBook();
	}
}
