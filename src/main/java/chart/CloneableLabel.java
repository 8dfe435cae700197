package chart;

import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

/**
 * Label whose copies are built by the copy constructor, so each copy goes through the undo
 * context.
 */
public class CloneableLabel
  extends ChartLabel
{
  CloneableLabel(ChartModel paramChartModel)
  {
    super(paramChartModel);
  }
  
  protected CloneableLabel(CloneableLabel paramCloneableLabel, UndoContext paramUndoContext)
  {
    super(paramCloneableLabel, paramUndoContext);
  }
  
  public CopyableNode duplicate(UndoContext paramUndoContext)
  {
    return new CloneableLabel(this, paramUndoContext);
  }
  
  public void assign(ArrayValue paramArrayValue, UndoContext paramUndoContext)
  {
    super.assign(paramArrayValue, paramUndoContext);
  }
  
  ChartLabel getParentLabel()
  {
    // The parent is whatever label the owner currently holds in m_label.
    return getOwner().getLabel();
  }
}
