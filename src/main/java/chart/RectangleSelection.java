package chart;

import app.chart.RWLineBase;

import app.chart.ChartSeriesContainer;

import app.chart.BackDrop;

import app.chart.ElementFormat;

import app.chart.SelectionInfo;

import com.mirafen.CellException;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.LZ;
import com.mirafen.paint.RectRegion;
import com.mirafen.util.ObjectArray;

/**
 * Selection made of a list of LZ entries. Type 17 counts as a rectangle, which picks the brush
 * index and the tip resource.
 */
class RectangleSelection
  implements Selectable
{
  private BackDrop selectionOwner;
  private ChartSeriesContainer host;
  private short selectionType;
  private ObjectArray rects;
  static Class boundsClass;
  
  RectangleSelection(ChartSeriesContainer paramChartHost, short paramShort)
  {
    host = paramChartHost;
    selectionType = paramShort;
    rects = new ObjectArray(
      boundsClass == null ? (
      boundsClass = loadClass("com.mirafen.paint.LZ")) : boundsClass);
  }
  
  LZ appendRect(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    int i = getRectCount();
    ensureRectCount(i + 1);
    // The returned entry is the one stored in the list, so the caller fills it in place.
    LZ localBounds = getRect(i);
    localBounds.setBounds(paramInt1, paramInt2, paramInt3, paramInt4);
    return localBounds;
  }
  
  public void clear()
  {
    rects.clear();
  }
  
  // Without a DeviceContextBase this hit-tests the rectangles instead of painting them.
  void paintOrHitTest(DeviceContextBase paramDC, SelectionInfo paramChartDrawOptions)
  {
    if (paramDC == null)
    {
      // Outside API mode the entries are tested from last to first, and the first hit becomes the
      // new selection.
      if (!paramChartDrawOptions.isAPIMode()) {
        for (int i = getRectCount(); i-- > 0;) {
          if (getRect(i).contains(paramChartDrawOptions.m_x, paramChartDrawOptions.m_y))
          {
            paramChartDrawOptions.setNewSelectable(this);
            return;
          }
        }
      } else {
        paramChartDrawOptions.checkAPISelection(this);
      }
    }
    else
    {
      paramDC.setPen(new RWLineBase.LinePen(selectionOwner.getLineStyle()));
      // Brush index 1 is used for type 17 and 0 for any other type.
      int j = isRectangle() ? 1 : 0;
      paramDC.setFill(selectionOwner.getFill().getBrush(j));
      int k = getRectCount();
      for (int m = 0; m < k; m++) {
        ChartObject.drawRect(paramDC, getRect(m), true);
      }
    }
  }
  
  int getRectCount()
  {
    return rects.getSize();
  }
  
  LZ getRect(int paramInt)
  {
    return (LZ)rects.getObject(paramInt);
  }
  
  void setSelectionOwner(BackDrop paramBackDrop)
  {
    selectionOwner = paramBackDrop;
    // A new owner starts with an empty entry list, so entries from the previous owner are not
    // kept.
    ensureRectCount(0);
  }
  
  void reset()
  {
    ensureRectCount(0);
  }
  
  private void ensureRectCount(int paramInt)
  {
    int i = getRectCount();
    if (i != paramInt)
    {
      // Growing fills only null slots with new LZ objects; shrinking drops the entries at the end.
      rects.setSize(paramInt, false);
      for (int j = i; j < paramInt; j++) {
        if (rects.getObject(j) == null) {
          rects.setObject(j, new LZ());
        }
      }
    }
  }
  
  private ChartObject getChartObject()
  {
    return host.getChartObject();
  }
  
  private boolean isRectangle()
  {
    return selectionType == 17;
  }
  
  public SelectionDragHandle createSelectionDraggable(DropTarget paramDropTarget)
  {
    return null;
  }
  
  public void delete()
  {
    // Delete and the format calls go to the owner, so setSelectionOwner must have been called
    // first.
    selectionOwner.delete();
  }
  
  public void getAPISelectionParams(int[] paramArrayOfInt) {}
  
  public void getSelectionRgn(RectRegion paramRectRegion)
  {
    for (int i = getRectCount(); i-- > 0;) {
      SelectionInfo.addRectRegion(paramRectRegion, getRect(i));
    }
  }
  
  public ElementFormat getSelectedFormat()
  {
    return selectionOwner.getFormat();
  }
  
  public Object getSelectedItem()
  {
    return selectionOwner;
  }
  
  public String getSelectedTip()
  {
    return getChartObject().getRscString(
      isRectangle() ? 1073741851 : 1073741852);
  }
  
  public short getSelectedType()
  {
    return selectionType;
  }
  
  public boolean isSelectionDraggable()
  {
    // Never draggable, which matches createSelectionDraggable returning null.
    return false;
  }
  
  public boolean isSelectionPaintable()
  {
    return host.getPlot().isStockOpenCloseBarsVisible();
  }
  
  public void setSelectedFormat(ElementFormat paramChartFormat)
    throws CellException
  {
    selectionOwner.setFormat(paramChartFormat);
  }
  
  // Resolves a class by name for the cached class reference above.
  static Class loadClass(String paramString)
  {
    try
    {
      return Class.forName(paramString);
    }
    catch (ClassNotFoundException localClassNotFoundException)
    {
      throw (
        (NoClassDefFoundError)new NoClassDefFoundError()
        .initCause(localClassNotFoundException));
    }
  }
}
