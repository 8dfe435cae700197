/*
 * Mouse tracker for a spreadsheet view that counts a hit only when the pointer lies inside the
 * cell area of the pane under it. Each constructor stores the controller whose view is read and
 * then builds the position cache. controller2 must therefore be set before initPainterHelper runs.
 */
package com.mirafen.spreadsheet;

import ui.UIEvent;

import com.mirafen.mvc.HitTargetParent;
import com.mirafen.mvc.MouseTracker;
import com.mirafen.ss.CellPositionCache;
import com.mirafen.ss.SSView;
import com.mirafen.ss.SheetPainter;

public class CellAreaTracker extends MouseTracker {
  
  protected Controller controller2;
  protected CellPositionCache painterHelper;
  
  /**
   * Uses one controller both as the hit-target parent and as the controller whose view is read.
   */
  protected CellAreaTracker(Controller controller, short event, boolean autoRepeat) {
    this(controller, controller, event, autoRepeat);
  }

  protected CellAreaTracker(HitTargetParent controller, Controller controller2, short event, boolean autoRepeat,
    UIEvent.EContext eContext) {
    super(controller, event, autoRepeat, eContext);
    this.controller2 = controller2;
    initPainterHelper();
  }

  protected CellAreaTracker(HitTargetParent controller, Controller controller2, short event, boolean autoRepeat) {
    super(controller, event, autoRepeat);
    this.controller2 = controller2;
    initPainterHelper();
  }
  
  protected void initPainterHelper() {
    painterHelper = new CellPositionCache(this, controller2);
  }

  public SSView getSSView() {
    return (SSView) controller2.getView();
  }

  /**
   * override from MouseTracker
   */
  public boolean hit() {
    SSView view = getSSView();

    int x = getX();
    int y = getY();
    
    boolean hit = false;
    
    // A negative pane index means the point lies in no pane, so the result stays false. Otherwise
    // both bounds checks are inclusive, so a point exactly on the start or end position of the
    // column or row list counts as a hit.
    int pane = view.getPane(x, y);
    if (pane >= 0) {
      SheetPainter pp = view.getPainter(pane, 127);
  
      hit = x >= pp.m_colList.startPos && x <= pp.m_colList.endPos && y >= pp.m_rowList.startPos
          && y <= pp.m_rowList.endPos;
    }
    
    return hit;
  }

}
