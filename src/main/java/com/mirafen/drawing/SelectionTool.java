/*
 * Tracks the shape under the pointer for selection and counts a hit only when selecting the target
 * is refused, setting one cursor for form controls and another for other shapes. Placement and
 * inversion drawing do nothing, and movement is never restricted.
 */
package com.mirafen.drawing;

import com.mirafen.paint.IntPoint;

public class SelectionTool extends ShapeTracker
{
  SelectionTool(DrawingController controller)
  {
    super(controller, (short)34, false);
  }

  // Reports a hit only where selecting the shape is refused.
  @Override
  public boolean hit()
  {
    boolean hit = super.hit();
    if (hit) {
      hit = false;
      try {
        ((DrawingView)getView()).selectionChecker.checkAllowSelection(this.target.getShape(), (short)0);
      }
      catch (com.mirafen.util.ShapeException e) {
        hit = true;
        setCursor(this.target.isFormControl() ? (short)0 : (short)34);
      }
    }
    return hit;
  }

  @Override
  protected void finishPlacement()
    throws com.mirafen.util.OperationException, ShapeException
  {
  }

  @Override
  protected boolean restrictMovement() {
    return false;
  }

  @Override
  protected void invert(PaintContext context, IntPoint from, IntPoint to)
  {
  }
}
