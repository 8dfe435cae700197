package app.chart;

import com.mirafen.paint.Bounds;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.ImageMap;
import com.mirafen.paint.RectRegion;
import com.mirafen.util.Array;
import com.mirafen.util.ObjectArray;

/**
 * The layout of one series in the plot: which of its points are laid out (with empty cells
 * plotted as gaps, only the points that have a value), each as a PointInfo with its label, and
 * how the series is hit-tested and selected (as a series, selection type 9; its labels through
 * the container's DataLabelsSelection; a point as its PointInfo). The chart group's series infos
 * (line, column, area...) extend it with their own layout and drawing.
 */
public class PointLabelGroup implements chart.Selectable
{
    /** The painter of the chart. */
    protected chart.ChartObject m_painter;
    /** The series laid out. */
    public Series m_series;

    /** The model index of each laid-out point. */
    private int[] layoutToModel = new int[0];
    private final ObjectArray pointInfos = new ObjectArray(PointInfo.class);
    private final ObjectArray labelInfos = new ObjectArray(PointLabelInfo.class);
    /** The selection of the series' labels that the container hands round. */
    private DataLabelsSelection selectionInfo;

    /** A series info that lays nothing out, for a series that is not drawn. */
    public PointLabelGroup()
    {
    }

    public PointLabelGroup(chart.ChartObject painter)
    {
        m_painter = painter;
    }

    /** Whether this info lays out a series of that type: one of the type it was made for. */
    public boolean checkType(Series series)
    {
        return m_series == null || m_series.getType() == series.getType();
    }

    public void setSeries(Series series)
    {
        m_series = series;
    }

    /**
     * Takes the series and lays out its points: all of them, or with empty cells plotted as gaps
     * (empty values type 0) only those that have a value.
     */
    public void init(Series series)
    {
        setSeries(series);
        int count = series.getDataPointCount();
        boolean skipEmpty = getPlot().getEmptyValuesType() == 0;
        int[] map = new int[count];
        int size = 0;
        for (int i = 0; i < count; i++)
        {
            if (!skipEmpty || series.getDataPointImpl(i).isPlottable())
                map[size++] = i;
        }
        layoutToModel = java.util.Arrays.copyOf(map, size);
        int old = pointInfos.getSize();
        pointInfos.setSize(size, true);
        labelInfos.setSize(size, true);
        for (int i = 0; i < size; i++)
        {
            if (i >= old || pointInfos.getObject(i) == null)
            {
                pointInfos.setObject(i, createPointInfo());
                labelInfos.setObject(i, createLabelInfo());
            }
        }
        for (int i = 0; i < size; i++)
        {
            PointLabelInfo label = getPointLabelInfo(i);
            PointInfo point = getPointInfo(i);
            point.seriesInfo = this;
            point.dataPoint = series.getDataPointImpl(layoutToModel[i]);
            point.labelInfo = label;
            label.setPoint(point);
        }
    }

    /** A laid-out point; a kind of series that keeps more of its points makes its own kind. */
    protected PointInfo createPointInfo()
    {
        return new PointInfo();
    }

    /** The label of a laid-out point; a kind of series that places its labels its own way makes its own kind. */
    protected PointLabelInfo createLabelInfo()
    {
        return new PointLabelInfo(m_painter, this);
    }

    /** The number of laid-out points. */
    public int getSize()
    {
        return layoutToModel.length;
    }

    public int getPointCount()
    {
        return getSize();
    }

    public int pointCount()
    {
        return getSize();
    }

    /** The layout index of the point at that model index, -1 when it is not laid out. */
    int getLayoutIndex(int modelIndex)
    {
        for (int i = 0; i < layoutToModel.length; i++)
        {
            if (layoutToModel[i] == modelIndex)
                return i;
        }
        return -1;
    }

    public int getLayoutIndexOfDataPointAtCategory(int category)
    {
        return getLayoutIndex(category);
    }

    public PointInfo getPointInfo(int layoutIndex)
    {
        return (PointInfo) pointInfos.getObject(layoutIndex);
    }

    public PointLabelInfo getPointLabelInfo(int layoutIndex)
    {
        return (PointLabelInfo) labelInfos.getObject(layoutIndex);
    }

    /** The point of the model at that layout index. */
    public DataPoint getDataPoint(int layoutIndex)
    {
        return m_series.getDataPointImpl(layoutToModel[layoutIndex]);
    }

    /** The point of the model at that model index. */
    public DataPoint getDataPointFromModel(int modelIndex)
    {
        return m_series.getDataPointImpl(modelIndex);
    }

    /** Whether some point of the series has no value. */
    public boolean isMissingDataPoints()
    {
        for (int i = 0; i < m_series.getDataPointCount(); i++)
        {
            if (!m_series.getDataPointImpl(i).isPlottable())
                return true;
        }
        return false;
    }

    public Plot getPlot()
    {
        return m_series.getAxisGroup();
    }

    public ChartModel getChart()
    {
        return m_series.getChart();
    }

    /**
     * The X and Y values of the laid-out points. A point without a value is 0 with empty cells
     * plotted as zero (type 1), and on the line between its neighbours with values when they are
     * interpolated (type 2).
     */
    public chart.PlotValues getPlotValues()
    {
        int size = getSize();
        chart.PlotValues values = new chart.PlotValues(2);
        boolean interpolate = getPlot().getEmptyValuesType() == 2;
        for (int i = 0; i < size; i++)
        {
            DataPoint point = getDataPoint(i);
            double y = point.getYValue();
            if (interpolate && !point.isPlottable())
                y = interpolate(i);
            values.add(point.getXValue(), y);
        }
        return values;
    }

    private double interpolate(int layoutIndex)
    {
        int before = layoutIndex - 1;
        while (before >= 0 && !getDataPoint(before).isPlottable())
            before--;
        int after = layoutIndex + 1;
        while (after < getSize() && !getDataPoint(after).isPlottable())
            after++;
        if (before < 0 || after >= getSize())
            return 0;
        double y0 = getDataPoint(before).getYValue();
        double y1 = getDataPoint(after).getYValue();
        return y0 + (y1 - y0) * (layoutIndex - before) / (after - before);
    }

    /** The area the series is drawn in: label offsets are measured on it. */
    public Bounds getSeriesBounds()
    {
        return m_painter.getBaseChart().getSeriesPaintRect(m_series);
    }

    public boolean isPaintable()
    {
        return m_series != null && m_series.m_bVisible && getSize() > 0;
    }

    protected void setSelectionInfo(DataLabelsSelection selectionInfo)
    {
        this.selectionInfo = selectionInfo;
    }

    /** Lays out the points; each kind of series lays them out its own way. */
    public void layout(DeviceContextBase dc)
    {
    }

    /** Draws the body of the series (the line, the columns...); each kind draws its own. */
    public void draw(DeviceContextBase dc)
    {
    }

    /** Draws the markers of the points; a kind of series without markers has none. */
    protected void drawMarkers(DeviceContextBase dc)
    {
    }

    /** Selects the pen and fill of the series before its body is drawn. */
    protected void beginBody(DeviceContextBase dc)
    {
        BackDrop backDrop = m_series.getBackDrop();
        if (!backDrop.getFill().isNone())
            dc.setFill(backDrop.getFill().getBrush(chart.ChartLimits.getSeriesAutoPaletteIndex(m_series.getIndex(), false)));
        dc.setPen(linePen(backDrop.getLineStyle()));
    }

    /**
     * The pen of a line of the series. The line of a line, scatter or radar series (1, 8, 11),
     * when automatic, shows the series' automatic marker colour, so the line and its markers
     * match; the pen writes its colour through to its line, so it then draws a copy and the
     * series keeps its own line (drawn as another type, it is automatic again).
     */
    protected RWLineBase.LinePen linePen(LineStyle line)
    {
        short type = m_series.getType();
        if (!line.isAuto() || (type != 1 && type != 8 && type != 11))
            return new RWLineBase.LinePen(line);
        LineStyle shown = new LineStyle();
        shown.init(line);
        RWLineBase.LinePen pen = new RWLineBase.LinePen(shown);
        pen.setColor(chart.ChartLimits.getMarkerAutoForeground(m_series.getIndex()));
        return pen;
    }

    /** After the body; a kind of series that clips or shades its body undoes that here. */
    protected void endBody(DeviceContextBase dc)
    {
    }

    /**
     * The series' extras, drawn after all the bodies (the container's drawTrendLines step): a
     * series on axes draws its trend lines (SeriesLayoutInfo); others have none. The point
     * labels are drawn and hit-tested by the container's drawSeriesLabels.
     */
    protected void drawInfo(DeviceContextBase dc, SelectionInfo selectionInfo)
    {
    }

    /** The series' body, or its hit test when there is no device context. */
    public void drawSeries(DeviceContextBase dc, SelectionInfo selectionInfo)
    {
        if (dc == null)
        {
            checkBodySelection(selectionInfo);
            return;
        }
        beginBody(dc);
        draw(dc);
        endBody(dc);
        drawMarkers(dc);
    }

    public void drawSeriesLabels(DeviceContextBase dc, SelectionInfo selectionInfo)
    {
        drawInfo(dc, selectionInfo);
    }

    /** The labels are laid out with their points (layout). */
    public void layoutLabels(DeviceContextBase dc)
    {
        for (int i = 0; i < getSize(); i++)
        {
            PointLabelInfo label = getPointLabelInfo(i);
            if (!label.hasText())
                label.loadText();
        }
    }

    /** Adds the series' areas to the image map of the device context, when it has one. */
    public void paint(DeviceContextBase dc)
    {
        ImageMap map = dc.getImageMap();
        if (map == null)
            return;
        ImageMap series = map.addChild(chart.ChartMapConstants.eSeriesElement);
        com.mirafen.paint.Polygon area = getImageMapPolygon();
        if (area != null)
            series.setCoordinates(area.toAwtPolygon());
        for (int i = 0; i < getSize(); i++)
        {
            com.mirafen.paint.Polygon pointArea = getImageMapPolygon(i);
            if (pointArea != null)
                series.addChild(chart.ChartMapConstants.eDataPointElement).setCoordinates(pointArea.toAwtPolygon());
        }
    }

    /** The area of the whole series in the image map; a kind of series gives it. */
    public com.mirafen.paint.Polygon getImageMapPolygon()
    {
        return null;
    }

    /** The area of one point in the image map: its label's box where it has one. */
    public com.mirafen.paint.Polygon getImageMapPolygon(int layoutIndex)
    {
        PointLabelInfo label = getPointLabelInfo(layoutIndex);
        return label.hasText() ? label.createPolygon() : null;
    }

    /** Hit-tests the body; a kind of series tests its own shapes (hitTestLines, hitTestPoints...). */
    protected void checkBodySelection(SelectionInfo selectionInfo)
    {
    }

    /** Hit-tests the markers; a kind of series with markers tests them. */
    protected void checkMarkerSelection(SelectionInfo selectionInfo)
    {
    }

    /** A label hit selects the labels of the series, or, when they are selected already, that point's label. */
    protected void checkLabelSelection(SelectionInfo selectionInfo)
    {
        for (int i = 0; i < getSize(); i++)
        {
            PointLabelInfo label = getPointLabelInfo(i);
            if (label.hasText() && label.contains(selectionInfo.m_x, selectionInfo.m_y))
            {
                if (selectionInfo.getCurSelectedType() == 10 && selectionInfo.getSelectedObject() == m_series.getDataLabel())
                    selectionInfo.setNewSelectable(label);
                else if (this.selectionInfo != null)
                {
                    this.selectionInfo.setSeriesInfo(this);
                    selectionInfo.setNewSelectable(this.selectionInfo);
                }
                return;
            }
        }
    }

    /**
     * A hit on a point selects the series, or, when the series is selected already, that point.
     */
    public void compareGUISelection(SelectionInfo selectionInfo, PointInfo point)
    {
        if (selectionInfo.getCurSelectedType() == 9 && selectionInfo.getSelectedObject() == m_series)
            selectionInfo.setNewSelectable(point);
        else
            selectionInfo.setNewSelectable(this);
    }

    /** Adds the boxes of the labels, which may stand outside the plot. */
    public void add2PlotPaintRect(Bounds rcPaint)
    {
        for (int i = 0; i < getSize(); i++)
        {
            PointLabelInfo label = getPointLabelInfo(i);
            if (label.hasText())
                rcPaint.add(label);
        }
    }

    /** The handles of one point: those of its label box. */
    public void getSelectionRgn4DataPoint(RectRegion region, int layoutIndex)
    {
        PointLabelInfo label = getPointLabelInfo(layoutIndex);
        if (label.hasText())
            SelectionInfo.addRectMidRegion(region, label);
    }

    // The series as a selection (type 9).

    public short getSelectedType()
    {
        return 9;
    }

    public Object getSelectedItem()
    {
        return m_series;
    }

    /** "Series s", from the chart resources. */
    public String getSelectedTip()
    {
        return m_painter.formatRscString(1073741824, m_series.getName());
    }

    /** Deleting the selected series removes it from the chart. */
    public void delete()
    {
        m_painter.getHost().getViewSource().deleteSeries(m_series.getIndex());
    }

    public boolean isSelectionPaintable()
    {
        return isPaintable();
    }

    /** The handles of every point of the series. */
    public void getSelectionRgn(RectRegion region)
    {
        for (int i = 0; i < getSize(); i++)
            getSelectionRgn4DataPoint(region, i);
    }

    /** The series index. */
    public void getAPISelectionParams(int[] params)
    {
        params[0] = m_series.getIndex();
    }
}
