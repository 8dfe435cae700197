package com.mirafen.ss;

import com.mirafen.spreadsheet.Controller;

import common.AbstractItem;

import com.mirafen.mvc.HitTarget;
import com.mirafen.mvc.HitTargetParent;

/**
 * Hit target confined to a pane's painted cell area. PaneHelper is built during construction from
 * this target and its controller.
 */
public class PaneHitTarget extends HitTarget {

	protected Controller controller;
	protected PaneHelper helper;

	protected PaneHitTarget(Controller controller, short id, boolean isFocusable) {
		// The controller also serves as the parent target.
		this(controller, controller, id, isFocusable);
	}
	
  protected PaneHitTarget(HitTargetParent parentTarget, Controller controller, short id, boolean isFocusable, AbstractItem.EContext context) {
		super(parentTarget, id, isFocusable, context);
		this.controller = controller;
		initHelper();
	}
	
	protected PaneHitTarget(HitTargetParent parentTarget, Controller controller, short id, boolean isFocusable) {
		super(parentTarget, id, isFocusable);
		this.controller = controller;
		initHelper();
	}
	
	/**
	 * Called from the constructors after controller is assigned. A subclass override runs before
	 * that subclass's own field initializers.
	 */
	protected void initHelper() {
		helper = new PaneHelper(this, controller);
  }
	
  public SSView getSSView() {
    SSView view = (SSView) controller.getView();
    return view;
  }

  @Override
  public boolean hit() {
    SSView view = getSSView();
    int x = getX();
    int y = getY();
    boolean hit = false;
    // A negative pane index means the point is in no pane, so hit stays false.
    int paneIndex = view.getPane(x, y);
    if (paneIndex >= 0) {
    	SheetPainter painter = view.getPainter(paneIndex, 127);
      // All four bounds are inclusive.
      hit = x >= painter.m_colList.min
          && x <= painter.m_colList.max
          && y >= painter.m_rowList.min
          && y <= painter.m_rowList.max;
    }
    return hit;
  }
}
