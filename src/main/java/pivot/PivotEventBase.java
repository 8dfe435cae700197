/*
 * A copy action event that hands its source, action, context, row, column and rectangle to
 * CopyAction, and can also hold a pivot range that subclasses set.
 */
package pivot;

import com.mirafen.paint.IntRect;
import com.mirafen.ss.CopyAction;

public class PivotEventBase extends CopyAction
{
  private PivotFieldApi pivotRange;

  public PivotEventBase(Object source, ui.UIEvent.EAction action, ui.UIEvent.EContext context, int row, int col, IntRect rect)
  {
    super(source, action, context, row, col, rect);
  }

  protected void setPivotRange(PivotFieldApi pivotRange)
  {
    this.pivotRange = pivotRange;
  }
}
