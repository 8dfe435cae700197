/*
 * Edit controller for a chart view that also hosts drawing edits. Mouse tracker picking goes to
 * the base controller first and falls back to a DropTargetPicker supplied through
 * setControllerSource. Every text-box editing hook does nothing, reports false or returns null, so
 * no text box is ever edited in place here.
 */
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

public class ChartEditController
  extends PanelController
  implements DrawingEditHost
{
  private ChartView owner;
  private DropTargetPicker pickMouser;
  private DropTarget pickDropTarget;
  
  public ChartEditController(ChartView chartView)
  {
    super(chartView);
    owner = chartView;
    pickDropTarget = new DropTarget(chartView, this);
  }
  
  /**
   * Copying this controller is not supported; any call throws UnsupportedOperationException.
   */
  protected CopyableNode duplicate(UndoContext context)
  {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Each call builds a new DrawingController bound to this host and the given view.
   */
  public DrawingController createDrawingController(DrawingView view)
  {
    return new DrawingController(this, view);
  }
  
  /**
   * The picker is asked only when the base controller claimed none of the trackers, and only once
   * setControllerSource has set one; until then the result is the base's alone.
   */
  protected boolean pickTrackers(MouseTracker[] trackers)
  {
    boolean bool = super.pickTrackers(trackers);
    if (!bool) {
      bool = (pickMouser != null) && (pickMouser.pickDropTarget(trackers));
    }
    if (bool) {
      return true;
    }
    return false;
  }
  
  protected boolean releaseTrackers(MouseTracker[] trackers)
  {
    return super.releaseTrackers(trackers);
  }
  
  public boolean keyPressed(ui.UIComponent dispatcher, int keyCode)
  {
    return false;
  }
  
  public void setControllerSource(DropTargetPicker picker)
  {
    pickMouser = picker;
  }
  
  public void endEditTextbox(boolean commitValue) {}
  
  public ui.TextAreaHost getEditTextboxArea()
  {
    return null;
  }
  
  public boolean isEditTextbox(ClientTextbox textbox)
  {
    return false;
  }
  
  public boolean isEditTextbox(ui.UIComponent shape)
  {
    return false;
  }
  
  public void setEditTextboxBounds(RegionRect bounds) {}
  
  public void startEditTextbox(ClientTextbox textbox, RegionRect bounds) {}
}
