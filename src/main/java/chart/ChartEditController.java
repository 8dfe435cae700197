package chart;

import app.chart.ChartView;

import com.mirafen.drawing.DrawingController;
import com.mirafen.drawing.DrawingEditHost;
import com.mirafen.drawing.DrawingView;
import com.mirafen.mvc.PanelController;
import com.mirafen.mvc.MouseTracker;
import com.mirafen.paint.RegionRect;
import com.mirafen.ss.ClientTextbox;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

/**
 * Edit controller for charts. It supports no text box editing: every text box hook is a no-op or
 * answers false or null.
 */
public class ChartEditController
  extends PanelController
  implements DrawingEditHost
{
  private ChartView owner;
  private DropTargetPicker pickMouser;
  private DropTarget pickDropTarget;
  
  public ChartEditController(ChartView paramChartHost2)
  {
    super(paramChartHost2);
    owner = paramChartHost2;
    pickDropTarget = new DropTarget(paramChartHost2, this);
  }
  
  protected CopyableNode duplicate(UndoContext paramUndoContext)
  {
    // This controller cannot be duplicated; the call always throws.
    throw new UnsupportedOperationException();
  }
  
  public DrawingController createDrawingController(DrawingView paramDrawingView)
  {
    return new DrawingController(this, paramDrawingView);
  }
  
  protected boolean pickTrackers(MouseTracker[] paramArrayOfMouseTracker)
  {
    boolean bool = super.pickTrackers(paramArrayOfMouseTracker);
    if (!bool) {
      // The drop-target picker is asked only when the base trackers took nothing. Until
      // setControllerSource supplies a picker, the answer is false.
      bool = (pickMouser != null) && (pickMouser.pickDropTarget(paramArrayOfMouseTracker));
    }
    if (bool) {
      return true;
    }
    return false;
  }
  
  protected boolean releaseTrackers(MouseTracker[] paramArrayOfMouseTracker)
  {
    return super.releaseTrackers(paramArrayOfMouseTracker);
  }
  
  public boolean keyPressed(ui.UIComponent paramDrawingShape, int paramInt)
  {
    // Key presses on drawing shapes are never handled here.
    return false;
  }
  
  public void setControllerSource(DropTargetPicker paramDropTargetPicker)
  {
    pickMouser = paramDropTargetPicker;
  }
  
  public void endEditTextbox(boolean paramBoolean) {}
  
  public ui.TextAreaHost getEditTextboxArea()
  {
    return null;
  }
  
  public boolean isEditTextbox(ClientTextbox paramClientTextbox)
  {
    return false;
  }
  
  public boolean isEditTextbox(ui.UIComponent paramDrawingShape)
  {
    return false;
  }
  
  public void setEditTextboxBounds(RegionRect paramRegionRect) {}
  
  public void startEditTextbox(ClientTextbox paramClientTextbox, RegionRect paramRegionRect) {}
}
