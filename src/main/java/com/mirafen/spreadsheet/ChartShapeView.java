/*
 * Sheet view of a chart shape that also acts as the chart's host. The shape is cast to ChartShape
 * and m_view to ChartView. init and uninit pair the client adapter's chart view listener on the
 * chart model. createChartView builds the ChartView, binds it to the model and enters
 * chart-selection mode when this shape is the only selection. The delete operations create a
 * properties edit before changing the chart and fire it through the controller afterwards.
 */
package com.mirafen.spreadsheet;

import app.chart.ChartHost;
import app.chart.ChartView;
import app.chart.ChartViewListener;
import app.chart.SelectionInfo;
import chart.ChartApi;
import chart.ChartEditController;
import chart.ChartModel;
import chart.DataSource;

import com.mirafen.drawing.DrawingGroup;
import com.mirafen.drawing.ShapeDrawingModel;
import com.mirafen.drawing.UndoEdit;
import com.mirafen.drawing.DrawingView;
import com.mirafen.drawing.ClientView;
import com.mirafen.drawing.GroupView;
import com.mirafen.drawing.ShapeView;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.drawing.ViewPane;
import com.mirafen.drawing.SelectionManager;
import com.mirafen.mvc.Controller;
import com.mirafen.mvc.PanelLayout;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.TextExtent;
import com.mirafen.ss.ButtonChartView;
import com.mirafen.ss.ChartFieldButton;
import com.mirafen.ss.ControlShape;
import com.mirafen.ss.SSView;
import com.mirafen.ss.SheetDrawingObject;

/**
 * View for a chart shape on a sheet. Its chart host is m_view cast to ChartView, so m_view must
 * be a ChartView before any chart method here runs.
 */
public class ChartShapeView extends ControlShape implements ChartHost{
  
  /**
   * Created lazily by getDrawingView and reused afterwards. It stays null until that first call,
   * which is why viewScaleChanged checks it.
   */
  DrawingView drawingView;

  public ChartShapeView(SSView view, com.mirafen.mvc.ViewBase viewBase) {
    super(view, viewBase);
  }

	/**
	 * Clears both the chart selections and the drawing selections. Any Throwable is swallowed, so
	 * a failure can leave the first clear done and the second not.
	 */
	public void clearPrivateState() {
	  try {
  		SelectionInfo info = getSelectionInfo2();
  
  		info.clearSelections(true);
  		info.clearDrawingSelections();
	  } catch (Throwable e) {
	  }
	}

	/**
	 * The view holds private state when it is a chart sheet or when its chart view has a
	 * selection. isPaintOnTop returns this same value.
	 */
	public boolean isPrivateState() {
		return getFcChartImpl().isChartSheet() || getSelectionInfo2().isSelection();
	}
	
  public ChartModel getChart() {
    return getFcChartImpl().chart;
  }
  
  /**
   * Rebinds the current chart view to the model on every call, as long as the cast m_view is
   * non-null.
   */
  public ChartApi getChartModel() {
    ChartApi model = getFcChartImpl().getChartModel();
    ChartView host = getChartView();
    if (host != null) model.setChartView(host);
    return model;
  }

	public ChartShape getFcChartImpl() {
		return (ChartShape) getShape();
	}
	
	// Hit selected chart.
	public short hitSizers(int x, int y) {
		if (getFcChartImpl().isChartSheet()) return 0;
		if (getChartView().isChartSelection()) {
			return getSelectionInfo2().hitSizers(x - getRC().left, y - getRC().top, true);
		} else {
			return super.hitSizers(x, y);
		}
	}
	public boolean isPaintOnTop() {
		return isPrivateState();
	}
	
  public void init(ShapeImpl shape, boolean z, ViewPane shapeLayout, GroupView shapeFlags) {
    super.init(shape, z, shapeLayout, shapeFlags);

    // uninit removes this same listener before super.uninit, so each registration made here is
    // undone there.
    ChartViewListener chartViewListener = getClientAdapter().getChartViewListener();
    if (chartViewListener != null)
      getChart().addViewListener(chartViewListener);
  }
  
  public void uninit() {
    ChartViewListener chartViewListener = getClientAdapter().getChartViewListener();
    if (chartViewListener != null)
      getChart().removeViewListener(chartViewListener);

    super.uninit();
  }
  
  /**
   * Pushes the sheet view's scale into the chart view. The drawing view gets it too, but only once
   * it has been created.
   */
  public void viewScaleChanged() {
    int viewScale = getPainter().m_view.getViewScale();
    getChartView().setScale(viewScale);
    if (drawingView != null)
      drawingView.viewScaleChanged();
  }
  
	Controller createChartController(SheetDrawingObject sh) {
		ChartEditController controller = new ChartEditController(getChartView());
		getChartView().setController(controller);
		return controller;
	}
	
  PanelLayout createChartView(SheetDrawingObject sh) {
    ChartModel model = (ChartModel) sh.getModel();
    ChartView view = new ChartView(model, m_adapter);
    view.setViewSource(this);
    view.setScale(getPainter().m_view.getViewScale());
    // Chart selection is turned on only when this shape is the single selected item.
    if (checkAllowSelection()) {
      view.setChartSelection();
    }
    // Replaces the binding that getChartModel made from the current m_view with the newly built
    // view.
    getChartModel().setChartView(view);
    return view;
  }

	private SelectionInfo getSelectionInfo2() {
		return getChartView().getSelectionInfo();
	}
	private ChartView getChartView() {
		return (ChartView) m_view;
	}

	/**
	 * Gives the chart model only to requests coming from this view's own controller. Any other
	 * source gets null.
	 */
	public Object getAPIObject(Object source) {
		if (source != m_controller) return null;
		return getChartModel();
	}
	
	/**
	 * Returns null when the controller does not want undoable edits. Callers hand whatever they
	 * get straight to addViewListener.
	 */
	private com.mirafen.mvc.UndoableEdit createPropertiesEdit(int type) {
    if (m_controller.wantsUndoableEdit())
      return  UndoEdit.getPropertiesEdit(getPainter().m_view, type);
    else
      return null;
	}

	/**
	 * Fires the given edit through the controller.
	 */
	private void addViewListener(com.mirafen.mvc.UndoableEdit edit) {
	  m_controller.fireUndoableEdit(edit);
	}

	/**
	 * True only when exactly one shape is selected and that shape is this view's shape.
	 */
	private boolean checkAllowSelection() {
	  final SelectionManager selection = getPainter().m_view.getSelection();
	  return selection.getSelectionCount() == 1 && selection.getSelection(0) == getShape();
	}
	
  /**
   * The edit is created before the title is removed from the chart and from the data source. Any
   * Throwable is swallowed, and a failure before the last step means the edit is never fired.
   */
  public void deleteAxisTitle(short eAxis, int nGroup) {
    try {
      com.mirafen.mvc.UndoableEdit edit = createPropertiesEdit(1073741828);
      // track the title removal
      getChart().getAxisAPI(eAxis, nGroup).getTitle().delete();
      getFcChartImpl().getDataSource().deleteAxisTitle(eAxis, nGroup);
      addViewListener(edit);
    } catch (Throwable e) {
    }
  }

  /**
   * Follows the same steps as deleteAxisTitle but has no catch, so exceptions reach the caller and
   * the edit is not fired.
   */
  public void deleteTitle() {
    com.mirafen.mvc.UndoableEdit edit = createPropertiesEdit(1073741828);
    // track the title removal
    getChart().getTitle().delete();
    getFcChartImpl().getDataSource().deleteTitle();
    addViewListener(edit);
  }

  /**
   * A chart sheet is left alone. An embedded chart is removed by deleting the sheet view's current
   * selection.
   */
  public void deleteChart() {
    try {
      if (!getFcChartImpl().isChartSheet())
        getPainter().m_view.deleteSelection();
    } catch (Throwable e) {
    }
  }

  /**
   * Deletes only when more than one series exists and the chart is not a pivot graph. With 2
   * series the deletion runs and an edit is fired; with 1 series nothing happens.
   */
  public void deleteSeries(int seriesIndex) {
  	ChartShape chartShape = getFcChartImpl();
    DataSource dataSource = chartShape.getDataSource();
    if (dataSource.getSeriesCount() > 1 && !chartShape.isPivotGraph()) {
      com.mirafen.mvc.UndoableEdit edit = createPropertiesEdit(1073741828);
      // track the series removal
      dataSource.deleteSeries(seriesIndex);
      addViewListener(edit);
    }
  }
  
  public ShapeDrawingModel createDrawingModelImpl(ClientView pdfStream) {
    return new ShapeDrawingModel(pdfStream);
  }
  
  public ShapeView createShapeView(ShapeImpl shape, com.mirafen.mvc.ViewAdapter viewBase) {
    ShapeView view;
    // The control code 32767 matches eControlFieldButton (Short.MAX_VALUE) in FormControlTypes and
    // gets a ButtonChartView. Every other code gets a plain ControlShape.
    switch (((SheetDrawingObject) shape).m_eControl) {
    case 32767:
      view = new ButtonChartView(m_ssView, viewBase);
      break;
    default:
      view = new ControlShape(m_ssView, viewBase);
      break;
    }

    return view;
  }
  
  /**
   * Built once. Later calls ignore their arguments and return the first view. The client view's
   * controller must be a ChartEditController.
   */
  public DrawingView getDrawingView(DrawingGroup container, ClientView pdfStream) {
    if (drawingView == null) {
      drawingView = new DrawingView(container, pdfStream);
      ChartEditController controller = (ChartEditController) 
        pdfStream.getClientController();
      drawingView.setController(controller.createDrawingController(drawingView));
    }
    return drawingView;
  }


  /**
   * shape must be a ChartFieldButton.
   */
  public void getPreferredSize(DeviceContextBase dc, ShapeImpl shape, TextExtent extent) {
    ((ChartFieldButton) shape).getPreferredSize(dc, extent);
  }
  
  /**
   * checkAllowSelection signals refusal by throwing, so any Throwable maps to false.
   */
  public boolean isAllowSelection() {
    try {
      m_ssView.getClientView().checkAllowSelection(getFcChartImpl(), (short) 0);
      return true;
    } catch (Throwable e) {
      return false;
    }
  }

  public boolean isDrawingClient() {
    return true;
  }

}
