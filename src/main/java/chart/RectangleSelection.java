/*
 * Selectable made of a list of rectangles held for a BackDrop owner. Callers fill the list with
 * appendRect. paintOrHitTest then either paints every rectangle with the owner's line and fill or,
 * with no device context, checks whether a point falls in one of them. Formatting, deleting and
 * the selected item all go to the owner, so setSelectionOwner must run before those calls.
 */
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

class RectangleSelection
  implements Selectable
{
  private BackDrop selectionOwner;
  private ChartSeriesContainer host;
  private short selectionType;
  private ObjectArray rects;
  static Class boundsClass;
  
  RectangleSelection(ChartSeriesContainer seriesContainer, short type)
  {
    host = seriesContainer;
    selectionType = type;
    // The LZ class is looked up once and cached in the static field for all instances.
    rects = new ObjectArray(
      boundsClass == null ? (
      boundsClass = loadClass("com.mirafen.paint.LZ")) : boundsClass);
  }
  
  /**
   * Grows the list by one and returns the new last rectangle, set to the given bounds.
   */
  LZ appendRect(int x, int y, int width, int height)
  {
    int i = getRectCount();
    ensureRectCount(i + 1);
    LZ rect = getRect(i);
    rect.setBounds(x, y, width, height);
    return rect;
  }
  
  public void clear()
  {
    rects.clear();
  }
  
  // Without a DeviceContextBase this hit-tests the rectangles instead of painting them.
  void paintOrHitTest(DeviceContextBase dc, SelectionInfo info)
  {
    if (dc == null)
    {
      if (!info.isAPIMode()) {
        for (int i = getRectCount(); i-- > 0;) {
          // Rectangles are tested from last to first, and the first one that contains the point
          // becomes the selection; a miss leaves info unchanged.
          if (getRect(i).contains(info.m_x, info.m_y))
          {
            info.setNewSelectable(this);
            return;
          }
        }
      } else {
        // In API mode the point is ignored and the selection is checked through info instead.
        info.checkAPISelection(this);
      }
    }
    else
    {
      dc.setPen(new RWLineBase.LinePen(selectionOwner.getLineStyle()));
      // Brush index 1 is used for selection type 17, and 0 for every other type.
      int j = isRectangle() ? 1 : 0;
      dc.setFill(selectionOwner.getFill().getBrush(j));
      int k = getRectCount();
      for (int m = 0; m < k; m++) {
        ChartObject.drawRect(dc, getRect(m), true);
      }
    }
  }
  
  int getRectCount()
  {
    return rects.getSize();
  }
  
  LZ getRect(int index)
  {
    return (LZ)rects.getObject(index);
  }
  
  void setSelectionOwner(BackDrop owner)
  {
    selectionOwner = owner;
    // Changing the owner empties the rectangle list, so the previous owner's rectangles are
    // neither painted nor hit.
    ensureRectCount(0);
  }
  
  void reset()
  {
    ensureRectCount(0);
  }
  
  private void ensureRectCount(int count)
  {
    int i = getRectCount();
    if (i != count)
    {
      // The loop then puts a new LZ in each added slot that holds none, so getRect does not return
      // null for those slots.
      rects.setSize(count, false);
      for (int j = i; j < count; j++) {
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
  
  public SelectionDragHandle createSelectionDraggable(DropTarget target)
  {
    return null;
  }
  
  public void delete()
  {
    selectionOwner.delete();
  }
  
  public void getAPISelectionParams(int[] params) {}
  
  public void getSelectionRgn(RectRegion region)
  {
    for (int i = getRectCount(); i-- > 0;) {
      SelectionInfo.addRectRegion(region, getRect(i));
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
    return false;
  }
  
  public boolean isSelectionPaintable()
  {
    // The selection is painted only while the plot shows stock open-close bars.
    return host.getPlot().isStockOpenCloseBarsVisible();
  }
  
  public void setSelectedFormat(ElementFormat format)
    throws CellException
  {
    selectionOwner.setFormat(format);
  }
  
  // Resolves a class by name for the cached class reference above.
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      // A missing class becomes a NoClassDefFoundError carrying the ClassNotFoundException as its
      // cause.
      throw (
        (NoClassDefFoundError)new NoClassDefFoundError()
        .initCause(e));
    }
  }
}
