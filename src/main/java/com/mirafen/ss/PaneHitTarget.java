/*
 * Hit-test target for the cell area of the spreadsheet view. hit asks the view which pane lies
 * under the current point and accepts the point only if it falls inside that pane painter's
 * visible column and row span. Every constructor stores the controller and then builds a
 * CellPositionCache from this target and the controller, which subclasses reach through helper.
 */
package com.mirafen.ss;

import com.mirafen.spreadsheet.Controller;

import ui.UIEvent;

import com.mirafen.mvc.HitTarget;
import com.mirafen.mvc.HitTargetParent;

public class PaneHitTarget extends HitTarget {

	protected Controller controller;
	protected CellPositionCache helper;

	/**
	 * Uses the controller as its own parent target, so the controller must also be a
	 * HitTargetParent.
	 */
	protected PaneHitTarget(Controller controller, short id, boolean isFocusable) {
		this(controller, controller, id, isFocusable);
	}
	
  protected PaneHitTarget(HitTargetParent parentTarget, Controller controller, short id, boolean isFocusable, UIEvent.EContext context) {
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
	 * Called from every constructor after controller is assigned; the cache receives both this
	 * target and the controller.
	 */
	protected void initHelper() {
		helper = new CellPositionCache(this, controller);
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
    // A negative pane index means the point lies over no pane, and hit stays false.
    int paneIndex = view.getPane(x, y);
    if (paneIndex >= 0) {
    	SheetPainter painter = view.getPainter(paneIndex, 127);
      // Both ends are inclusive: with columns spanning 0 to 100, x = 100 still counts as a hit.
      hit = x >= painter.m_colList.startPos
          && x <= painter.m_colList.endPos
          && y >= painter.m_rowList.startPos
          && y <= painter.m_rowList.endPos;
    }
    return hit;
  }
}
