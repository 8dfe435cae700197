/*
 * Declares the operations a chart host supplies: whether selection is allowed and whether it is a
 * drawing client, deletion of the chart, its title, an axis title chosen by axis type and index,
 * or a series by index, and factories for shape views, drawing models and drawing views, plus a
 * preferred-size query.
 */
package chart;

import com.mirafen.drawing.ClientView;
import com.mirafen.drawing.DrawingGroup;
import com.mirafen.drawing.DrawingManager;
import com.mirafen.drawing.DrawingView;
import com.mirafen.drawing.ShapeView;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.mvc.ViewBase;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.Extent;

public interface ChartHost {
   boolean isAllowSelection();

   boolean isDrawingClient();

   void deleteChart();

   ShapeView createShapeView(ShapeImpl shape, ViewBase view);

   DrawingManager createDrawingModelImpl(ClientView container);

   DrawingView getDrawingView(DrawingGroup host, ClientView container);

   void deleteTitle();

   void deleteAxisTitle(short axisType, int axisIndex);

   void deleteSeries(int seriesIndex);

   void getPreferredSize(DeviceContextBase dc, ShapeImpl shape, Extent size);
}
