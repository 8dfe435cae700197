package chart;

import app.chart.PointLabelGroup;

import app.chart.ChartSeriesContainer;

import app.chart.Plot;

import app.chart.RadarGroup;

import app.chart.Series;

import app.chart.SelectionInfo;

import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.LZ;
import com.mirafen.util.Array;

/**
 * Layout and drawing group for radar charts, types 11 and 12. It keeps one RadarGroup entry per plot Y
 * axis, and init creates those entries.
 */
public class RadarAxesGroup
  extends ChartSeriesContainer
{
  private Array yAxes = new Array(
    axisInfoClass == null ? (
    axisInfoClass = loadClass("app.chart.RadarGroup")) : axisInfoClass);
  private LZ plotBounds = new LZ();
  static Class axisInfoClass;
  
  RadarAxesGroup(ChartObject chartObject)
  {
    super(chartObject);
  }
  
  public void add2PlotPaintRect(LZ paintRect)
  {
    super.add2PlotPaintRect(paintRect);
    for (int i = getAxisCount(); i-- > 0;) {
      getAxis(i).addToPaint(paintRect);
    }
  }
  
  public boolean checkType(short type)
  {
    // Only types 11 (plain radar) and 12 (filled radar) belong here. createSeriesInfo and
    // isPlainRadar test the same two codes.
    return (type == 11) || (type == 12);
  }
  
  public PointLabelGroup createSeriesInfo(short type)
  {
    switch (type)
    {
    case 11: 
      return new RadarSeries(m_painter);
    case 12: 
      return new FilledRadarSeries(m_painter);
    }
    // Returns null for any type that checkType rejects.
    return null;
  }
  
  public void drawElements(DeviceContextBase dc, SelectionInfo selectionInfo)
  {
    boolean bool = isPlainRadar();
    // The one-argument backdrop is drawn only with a DeviceContextBase, but the per-axis passes below run even
    // without one.
    if (dc != null) {
      drawBackDrop(dc);
    }
    drawBackDrop(dc, selectionInfo);
    // Plain radar charts draw their axes below the series, filled ones above.
    if (bool) {
      drawYAxes(dc, selectionInfo);
    }
    drawSeries(dc, selectionInfo);
    if (!bool) {
      drawYAxes(dc, selectionInfo);
    }
    // Markers, data labels, selection and axis foregrounds come after both series and axes, so
    // they land on top of them.
    drawMarkers(dc, selectionInfo);
    
    drawSeriesLabels(dc, selectionInfo);
    drawDataLabelLines(dc, selectionInfo);
    drawForeground(dc, selectionInfo);
  }
  
  public void init()
  {
    super.init();
    Plot plot = getPlot();
    int i = plot.getYAxisCount();
    int j = getAxisCount();
    if (j != i)
    {
      // The loop below fills only the slots added by this resize. When the count shrinks it does
      // nothing, and existing entries keep their state.
      yAxes.setSize(i, true);
      for (int k = j; k < i; k++) {
        yAxes.setObject(k, new RadarGroup(m_painter));
      }
    }
    // Runs on every init, so each entry is rebound to the plot's Y axis with the same index even
    // when the count did not change.
    for (int k = 0; k < i; k++) {
      getAxis(k).initItems(plot.getYAxis(k));
    }
  }
  
  public boolean isPaintable()
  {
    // With no axes this returns true.
    int i = getAxisCount();
    for (int j = 0; j < i; j++) {
      if (!getAxis(j).hasVisibleItems()) {
        return false;
      }
    }
    return true;
  }
  
  public void layout(DeviceContextBase dc)
  {
    // Labels are prepared even when layout is skipped because some axis is not paintable.
    getAxisLabelInfo(dc);
    if (isPaintable())
    {
      layoutPlotArea(dc);
      int i = getAxisCount();
      for (int j = 0; j < i; j++) {
        getAxis(j).layoutRadar(dc);
        getAxis(j).layoutAll(dc);
        layoutSeriesOn(getAxis(j), dc);
      }
    }
  }
  
  public void preLayoutAutoLast(DeviceContextBase dc)
  {
    // Saves the current bounds as the base that resetPlotBounds restores. fitLabelSpace depends on
    // this having run first.
    plotBounds.setBounds(this);
    resetPlotBounds(true);
  }
  
  // Shrinks the plot area so the largest axis label fits, by at most 35% per direction.
  void fitLabelSpace(RadarAxis axis)
  {
    // Without auto layout the bounds are left exactly as they are.
    if (m_painter.m_bAutoLayout) {
      if ((axis.m_bVisible) && (axis.m_bLabelsVisible))
      {
        // Start again from the saved bounds so repeated calls do not compound the shrink.
        // Normalization waits until after the shrink.
        resetPlotBounds(false);
        
        int i = 0;int j = 0;
        AxisLabelLevel labelLevel = axis.getMainAxisLabelLevelInfo();
        int k = labelLevel.getAxisLabelInfoCount();
        for (int m = 0; m < k; m++)
        {
          AxisLabelInfo labelInfo = labelLevel.getAxisLabelInfo(m);
          // The m_iX144 and m_iY144 padding is added to every label before taking the maximum.
          i = Math.max(i, labelInfo.width + m_painter.m_iX144);
          j = Math.max(j, labelInfo.height + m_painter.m_iY144);
        }
        // Caps the shrink at 35% of the current size. For example, a width of 1000 allows 350,
        // even if the widest label needs 400.
        int m = Math.min(i, width * 35 / 100);
        int n = Math.min(j, height * 35 / 100);
        // If there is nothing to shrink, view2Model is skipped.
        if ((m != 0) || (n != 0))
        {
          grow(-m, -n);
          view2Model();
        }
        ChartObject.makeSquare(this);
      }
      else
      {
        resetPlotBounds(true);
      }
    }
  }
  
  // Before the radars are laid out, the plot area starts again from the bounds saved by
  // preLayoutAutoLast (auto layout); the first radar then fits it to its labels (adjust).
  private void layoutPlotArea(DeviceContextBase dc)
  {
    if (m_painter.m_bAutoLayout) {
      resetPlotBounds(true);
    }
  }
  
  // The series drawn on that radar are laid out on its spokes, once the spokes have their angles.
  private void layoutSeriesOn(RadarGroup axis, DeviceContextBase dc)
  {
    int i = getSize();
    for (int j = 0; j < i; j++)
    {
      PointLabelGroup seriesInfo = getSeriesInfo(j);
      if (seriesInfo.isPaintable() && getAxisFor(seriesInfo.m_series) == axis) {
        seriesInfo.layout(dc);
      }
    }
  }
  
  /** Whether that radar fits the plot area to its labels: the first one does. */
  public boolean isActive(RadarGroup axis)
  {
    return isFirstAxis(axis);
  }
  
  /** The plot area is fitted to the category labels round the radar. */
  public void adjust(RadarAxis axis)
  {
    fitLabelSpace(axis);
  }
  
  RadarGroup getAxis(int index)
  {
    return (RadarGroup)yAxes.getObject(index);
  }
  
  RadarGroup getAxisFor(Series series)
  {
    // The series' Y axis index must be below getAxisCount.
    return getAxis(series.getYAxisIndex());
  }
  
  int getAxisCount()
  {
    return yAxes.getSize();
  }
  
  RadarGroup getFirstAxis()
  {
    // Needs at least one axis, which init provides once the plot has a Y axis.
    return getAxis(0);
  }
  
  boolean isFirstAxis(RadarGroup axis)
  {
    return axis == getFirstAxis();
  }
  
  boolean isPlainRadar()
  {
    return getChartType() == 11;
  }
  
  private void resetPlotBounds(boolean normalize)
  {
    setBounds(plotBounds);
    // Insets the saved bounds by m_iX72 + m_iX36 horizontally and by m_iY72 + m_iY36 vertically.
    grow(-(m_painter.m_iX72 + m_painter.m_iX36), -(
      m_painter.m_iY72 + m_painter.m_iY36));
    // fitLabelSpace passes false so that it normalizes only once, after its own shrink.
    if (normalize) {
      ChartObject.makeSquare(this);
    }
  }
  
  private void drawYAxes(DeviceContextBase dc, SelectionInfo selectionInfo)
  {
    int i = getAxisCount();
    for (int j = 0; j < i; j++) {
      getAxis(j).drawAxes(dc, selectionInfo);
    }
  }
  
  private void drawBackDrop(DeviceContextBase dc, SelectionInfo selectionInfo)
  {
    int i = getAxisCount();
    for (int j = 0; j < i; j++) {
      getAxis(j).drawGrids(dc, selectionInfo);
    }
  }
  
  private void drawForeground(DeviceContextBase dc, SelectionInfo selectionInfo)
  {
    int i = getAxisCount();
    for (int j = 0; j < i; j++) {
      getAxis(j).drawAllLabels(dc, selectionInfo);
    }
  }
  
  private void getAxisLabelInfo(DeviceContextBase dc)
  {
    int i = getAxisCount();
    for (int j = 0; j < i; j++) {
      getAxis(j).prepareLabels(dc);
    }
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
      throw (
        (NoClassDefFoundError)new NoClassDefFoundError()
        .initCause(e));
    }
  }
}
