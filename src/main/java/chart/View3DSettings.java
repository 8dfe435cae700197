/*
 * Holds a chart plot's 3D view settings as public fields. The getters return the stored values.
 * The do methods combine each stored flag with what the plot's ChartModel supports, so a flag that
 * is set may still be off in effect.
 */
package chart;

import app.chart.Plot;

public class View3DSettings
{
  public int m_iRotation;
  public int m_iElevation;
  public int m_iDistance;
  public int m_iHeightRatio;
  public int m_iDepthRatio;
  public int m_iZGapRatio;
  public boolean m_bUsePerspective;
  public boolean m_bClustered;
  public boolean m_bAutoScaling;
  public boolean m_b2DWallsGridLines;
  private Plot plot;
  
  public View3DSettings(Plot chartPlot)
  {
    plot = chartPlot;
  }
  
  /**
   * Copies all ten settings from source; the plot this object belongs to is kept.
   */
  public void copy(View3DSettings source)
  {
    m_iRotation = source.m_iRotation;
    m_iElevation = source.m_iElevation;
    m_iDistance = source.m_iDistance;
    m_iHeightRatio = source.m_iHeightRatio;
    m_iDepthRatio = source.m_iDepthRatio;
    m_iZGapRatio = source.m_iZGapRatio;
    m_bUsePerspective = source.m_bUsePerspective;
    m_bClustered = source.m_bClustered;
    m_bAutoScaling = source.m_bAutoScaling;
    m_b2DWallsGridLines = source.m_b2DWallsGridLines;
  }
  
  public boolean doAutoScaling()
  {
    // Auto scaling is off whenever perspective is requested, even if the model does not use
    // perspective.
    return (m_bAutoScaling) && (!m_bUsePerspective) && 
      (getSheet().uses3DAutoScaling());
  }
  
  public boolean doClustered()
  {
    return (m_bClustered) && (getSheet().uses3DClustering());
  }
  
  public boolean doUsePerspective()
  {
    return (m_bUsePerspective) && (getSheet().uses3DPerspective());
  }
  
  public boolean doWorldFillPlot()
  {
    // Unlike auto scaling, this tests whether perspective is in effect, so a requested but
    // unsupported perspective still lets the world fill the plot.
    return (getSheet().m_xFeatures.is3DWorldFillsPlot()) && 
      (!doUsePerspective());
  }
  
  public int getDepthRatio()
  {
    return m_iDepthRatio;
  }
  
  public int getDistance()
  {
    return m_iDistance;
  }
  
  public int getElevation()
  {
    return m_iElevation;
  }
  
  public int getHeightRatio()
  {
    return m_iHeightRatio;
  }
  
  public int getRotation()
  {
    return m_iRotation;
  }
  
  public int getZGapRatio()
  {
    return m_iZGapRatio;
  }
  
  ChartModel getSheet()
  {
    return (ChartModel) plot.getChart();
  }
  
  void resetDefaults()
  {
    // Defaults: rotation 20, elevation 15, distance 30, all three ratios 100, auto scaling on and
    // the other flags off.
    m_iRotation = 20;
    m_iElevation = 15;
    m_iDistance = 30;
    m_iHeightRatio = 100;
    m_iDepthRatio = 100;
    m_iZGapRatio = 100;
    m_bUsePerspective = false;
    m_bClustered = false;
    m_bAutoScaling = true;
    m_b2DWallsGridLines = false;
  }
  
  void clampAngles(short paramShort1, short chartType, boolean paramBoolean)
  {
    // Elevation and rotation are brought within ChartLimits' bounds for the chart type; the
    // rotation bounds also depend on the stored perspective flag.
    m_iElevation = ChartLimits.checkElevationBounds(
      m_iElevation, chartType);
    m_iRotation = ChartLimits.checkRotationBounds(m_iRotation, 
      chartType, m_bUsePerspective);
  }
  
  public class API
  {
    public API() {}
  }
}
