/*
 * Embeds a chart in a spreadsheet drawing shape, acting as the host for a ChartView built from the
 * shape's chart model. createView makes the view and links it to the chart model, and
 * createController then reads that view back through m_view. init and uninit add and remove the
 * client's chart view listener, and scale changes go to the chart view and to any cached drawing
 * view. Each edit method records a properties undo edit before changing the chart and fires it
 * afterwards.
 */
package com.mirafen.ss;

import app.chart.SelectionInfo;
import app.chart.ChartView;

import com.mirafen.drawing.GroupView;
import com.mirafen.drawing.ShapeView;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.drawing.UndoEdit;
import com.mirafen.drawing.DrawingView;
import com.mirafen.drawing.SelectionManager;
import com.mirafen.drawing.ViewPane;

public class ChartShapeView extends ControlShape implements app.chart.ChartHost{
   DrawingView drawingView;

public ChartShapeView(SSView view, com.mirafen.mvc.ViewAdapter viewAdapter){
   super(view, viewAdapter);
}
@Override
public void clearPrivateState(){
   // Any Throwable is swallowed here, so a missing view or selection info simply leaves nothing
   // cleared.
   try{
   SelectionInfo selsInfo = getChartSelectionInfo();
   selsInfo.clearSelections(true);
   selsInfo.clearDrawingSelections();
   }catch(Throwable thw)
   {}
}
@Override
public boolean isPrivateState(){
   // A chart sheet always counts as private state, and isPaintOnTop relies on the same test.
   return getFcChartImpl().isChartSheet() || getChartSelectionInfo().isSelection();
}
public app.chart.ChartModel getChart(){
   return getFcChartImpl().getChart();
}
public chart.ChartApi getChartModel(){
   chart.ChartApi chartModel =  getFcChartImpl().getChartModel();
   ChartView chartView = getChartView();
   // Before createView has run there is no chart view, so the model is returned without one
   // attached.
   if(chartView != null){
      chartModel.setChartView(chartView);
   }
   return chartModel;
}
public com.mirafen.spreadsheet.ChartShape getFcChartImpl(){
   return(com.mirafen.spreadsheet.ChartShape)getShape();
}
@Override
public short hitSizers(int x, int y){
   // A chart sheet reports no sizer hit (0), so it cannot be resized like a shape.
   if(getFcChartImpl().isChartSheet()){
      return 0;
   }else if(getChartView().isChartSelection()){
      // Use chart specific hit testing.
      return getChartSelectionInfo().hitSizers(x - getRC().left, y - getRC().top, true);
   }else{
      return super.hitSizers(x, y);
   }
}
@Override
public boolean isPaintOnTop(){
   return isPrivateState();
}
@Override
public void init(ShapeImpl shape, boolean flag, ViewPane viewPane, GroupView groupView){
   super.init(shape, flag, viewPane, groupView);
   app.chart.ChartViewListener chartViewListener = getClientAdapter().getChartViewListener();
   // A listener added here is removed in uninit, which must find the same listener from
   // getClientAdapter.
   if(chartViewListener != null){
      getChart().addViewListener(chartViewListener);
   }
}
@Override
public void uninit(){
   // The listener is removed before super.uninit runs, while getChart still reaches the model.
   app.chart.ChartViewListener chartViewListener = getClientAdapter().getChartViewListener();
   if(chartViewListener != null){
      getChart().removeViewListener(chartViewListener);
   }
   super.uninit();
}
@Override
public void viewScaleChanged(){
   int viewScale = getPainter().m_view.getViewScale();
   getChartView().setScale(viewScale);
   // drawingView is set only after getDrawingView has run at least once.
   if (drawingView != null )
   {
      drawingView.viewScaleChanged();
   }
}
@Override
com.mirafen.mvc.Controller createController(SheetDrawingObject model){
   // getChartView casts m_view, so this needs the view that createView made.
   chart.ChartEditController controller = new chart.ChartEditController(getChartView());
   getChartView().setController(controller);
   return controller;
}
@Override
com.mirafen.mvc.View createView(SheetDrawingObject model){
   app.chart.ChartModel chartModel = (app.chart.ChartModel) model.getModel();
   ChartView chartView = new ChartView(chartModel, m_adapter);
   chartView.setViewSource(this);
   chartView.setScale(getPainter().m_view.getViewScale());
   // Chart selection is switched on only when this shape is the only selected item.
   if(checkAllowSelection()){
      chartView.setChartSelection();
   }
   getChartModel().setChartView(chartView);
   return chartView;
}
private SelectionInfo getChartSelectionInfo(){
   return getChartView().getSelectionInfo();
}
private ChartView getChartView(){
   return(ChartView)m_view;
}
@Override
public Object getAPIObject(Object vtype){
   // Only the controller itself works as a key and yields the chart API; any other value gives
   // null.
   return(vtype != m_controller) ? null : getChartModel();
}
private com.mirafen.mvc.UndoableEdit createPropertiesEdit(int ndx){
   // When the controller wants no undo edit this returns null, and fireUndoableEdit receives that
   // null.
   if(m_controller.wantsUndoableEdit()){
      return UndoEdit.getPropertiesEdit(getPainter().m_view, ndx);
   }
   return null;
}
private void fireUndoableEdit(com.mirafen.mvc.UndoableEdit edit){
   m_controller.fireUndoableEdit(edit);
}
private boolean checkAllowSelection(){
   SelectionManager selectionManager = getPainter().m_view.getSelection();
   return selectionManager.getSelectionCount() == 1 &&
            selectionManager.getSelection(0) == getShape();
}
/**
 * Deletes an axis title.
 * @param atType the axis type.
 * @param index the axis index.
 */
public void deleteAxisTitle(short atType, int index){
   try{
      // The edit is taken before the title is deleted, so it holds the properties from before the
      // change.
      com.mirafen.mvc.UndoableEdit edit = createPropertiesEdit(1073741828);
      getChart().getAxisAPI(atType, index).getTitle().delete();
      getFcChartImpl().getDataSource().deleteAxisTitle(atType, index);
      fireUndoableEdit(edit);
   }catch(Throwable thw)
   {}
}
/**
 * Deletes the chart title.
 */
public void deleteTitle(){
   // Unlike deleteAxisTitle, any exception here reaches the caller.
   com.mirafen.mvc.UndoableEdit edit = createPropertiesEdit(1073741828);
   getChart().getTitle().delete();
   getFcChartImpl().getDataSource().deleteTitle();
   fireUndoableEdit(edit);
}
/**
 * Deletes the chart unless it is a chart sheet.
 */
 public void deleteChart()
 {
   try
   {
     if (!getFcChartImpl().isChartSheet())
     {
        getPainter().m_view.deleteSelection();
     }
   }
   catch(Throwable thw)
   {}
 }
/**
 * Deletes the specified series of data.
 */
public void deleteSeries(int seriesNumber){
   com.mirafen.spreadsheet.ChartShape chartImpl = getFcChartImpl();
   chart.DataSource dsrc = chartImpl.getDataSource();
   // At least one series must remain, and pivot charts are never changed here. With a single
   // series the call does nothing.
   if(dsrc.getSeriesCount() > 1 &&
      !chartImpl.isPivotGraph()){
      com.mirafen.mvc.UndoableEdit edit = createPropertiesEdit(1073741828);
      dsrc.deleteSeries(seriesNumber);
      fireUndoableEdit(edit);
   }
}
public com.mirafen.drawing.ShapeDrawingModel createDrawingModelImpl(com.mirafen.drawing.ClientView clientView){
   return new com.mirafen.drawing.ShapeDrawingModel(clientView);
}
public ShapeView createShapeView(ShapeImpl objectModel, com.mirafen.mvc.ViewAdapter viewAdapter){
   switch(((SheetDrawingObject)objectModel).m_eControl){
   // Only this control kind gets ButtonChartView; every other kind falls back to ControlShape.
   case 32767:
      return new ButtonChartView(m_ssView, viewAdapter);
   default:
      return new ControlShape(m_ssView, viewAdapter);
   }
}
public DrawingView getDrawingView(com.mirafen.drawing.DrawingGroup drawingGroup, com.mirafen.drawing.ClientView clientView){
     // Created once and cached. Later calls return the cached view and ignore their arguments.
     if (drawingView == null) {
        drawingView = new DrawingView(drawingGroup, clientView);
        // The client controller must be a ChartEditController, or the cast throws
        // ClassCastException.
        chart.ChartEditController controller = (chart.ChartEditController) clientView.getClientController();
        drawingView.setController(controller.createDrawingController(drawingView));
      }
      return drawingView;
}
public void getPreferredSize(com.mirafen.paint.DeviceContextBase dc, ShapeImpl shape, com.mirafen.paint.TextExtent dimension){
   ((ChartFieldButton)shape).getPreferredSize(dc,dimension);
}
public boolean isAllowSelection(){
   try{
      // Any Throwable from the check is taken to mean selection is not allowed.
      m_ssView.getClientView().checkAllowSelection(getFcChartImpl(),(short) 0);
   }catch(Throwable thw)
   {
      return false;
   }
   return true;
}
public boolean isDrawingClient(){return true;}
}
