package chart;

import com.mirafen.drawing.DrawingContainer;
import com.mirafen.drawing.DrawingManager;
import com.mirafen.drawing.DrawingView;
import com.mirafen.drawing.DrawingViewHost;
import com.mirafen.drawing.ShapeView;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.mvc.ViewBase;
import com.mirafen.paint.DC;
import com.mirafen.paint.Extent;

/**
 * Services a chart needs from its host: selection and drawing support, shape views, preferred
 * size, and deletion of the chart, titles, axis titles and series.
 */
public interface ChartHost3 {
   boolean isAllowSelection();

   boolean isDrawingClient();

   void deleteChart();

   ShapeView createShapeView(ShapeImpl shape, ViewBase view);

   DrawingManager createDrawingModelImpl(DrawingContainer container);

   DrawingView getDrawingView(DrawingViewHost host, DrawingContainer container);

   void deleteTitle();

   void deleteAxisTitle(short axisType, int axisIndex);

   void deleteSeries(int seriesIndex);

   void getPreferredSize(DC dc, ShapeImpl shape, Extent size);
}
