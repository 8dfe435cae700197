/*
 * A ChartLabel that can be copied: duplicate builds a new label through the copy constructor with
 * the given UndoContext, and its parent label is the owner's label.
 */
package chart;

import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

public class CloneableLabel
  extends ChartLabel
{
  CloneableLabel(ChartModel model)
  {
    super(model);
  }
  
  protected CloneableLabel(CloneableLabel copy, UndoContext context)
  {
    super(copy, context);
  }
  
  public CopyableNode duplicate(UndoContext context)
  {
    return new CloneableLabel(this, context);
  }
  
  public void assign(ArrayValue value, UndoContext context)
  {
    super.assign(value, context);
  }
  
  ChartLabel getParentLabel()
  {
    return getOwner().getLabel();
  }
}
