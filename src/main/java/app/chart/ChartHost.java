package app.chart;

import com.mirafen.drawing.ClientView;
import com.mirafen.drawing.DrawingGroup;
import com.mirafen.drawing.DrawingView;
import com.mirafen.drawing.ShapeDrawingModel;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.drawing.ShapeView;
import com.mirafen.mvc.ViewAdapter;

/**
 * The shape that shows a chart on a sheet, as the chart's view sees it: it makes the drawing
 * model, drawing view and shape views of the shapes drawn on the chart.
 */
public interface ChartHost
{
    ShapeDrawingModel createDrawingModelImpl(ClientView clientView);

    DrawingView getDrawingView(DrawingGroup drawingGroup, ClientView clientView);

    ShapeView createShapeView(ShapeImpl shape, ViewAdapter viewAdapter);

    boolean isDrawingClient();

    /** Whether the user may select parts of the chart. */
    boolean isAllowSelection();

    /** Deletes the chart shape. */
    void deleteChart();

    /** Deletes the chart title. */
    void deleteTitle();

    /** Deletes the title of that axis (type, and the axes 0 primary or 1 secondary). */
    void deleteAxisTitle(short axisType, int axisIndex);

    /** Deletes the series at that index. */
    void deleteSeries(int seriesIndex);

    /** The size a shape over the chart (a field button) wants. */
    void getPreferredSize(com.mirafen.paint.DeviceContextBase dc, ShapeImpl shape, com.mirafen.paint.TextExtent size);
}
