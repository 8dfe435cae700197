/*
 * Prints one chart as a single page. print reads the margins and paper size, chooses the chart's
 * size and position from the print info, converts twips to device pixels and draws a ChartObject
 * built over the model there, all while holding the model's lock.
 */
package chart;

import com.mirafen.ss.PrintInfo;

import app.chart.ChartView;

import com.mirafen.mvc.PrintJob;
import com.mirafen.mvc.ViewAdapter;
import com.mirafen.paint.CellPoint;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.LZ;
import com.mirafen.paint.RegionRect;

public class ChartPrinter
  extends PrintJob
{
  private ChartModel printable;
  private ChartObject printView;
  
  public ChartPrinter(ChartModel model, ViewAdapter adapter, ChartView chartView, Object canvas)
  {
    super(adapter, chartView, model
      .getPrintInfo(), false, canvas);
    printable = model;
    printView = new ChartObject(model, chartView);
  }
  
  public void getLock()
  {
    printable.getLock();
  }
  
  /**
   * The page count is always 1; the lock is taken only around that fixed value.
   */
  public int getNumPages(DeviceContextBase dc)
  {
    getLock();
    int i = 1;
    releaseLock();
    return i;
  }
  
  public RegionRect getPrintRect()
  {
    return new RegionRect(printView);
  }
  
  public RegionRect getPrintClipRect()
  {
    return getPrintRect();
  }
  
  // Converts twips (1/1440 inch) to device pixels.
  private int toPixelsX(DeviceContextBase dc, int twips)
  {
    // Rounds half up: if getActualPixelsX gives 96, then 100 twips give 6.67 + 0.5, which
    // truncates to 7.
    return (int)(twips * dc
      .getActualPixelsX() / 1440.0D + 0.5D);
  }
  
  private int toPixelsY(DeviceContextBase dc, int twips)
  {
    return (int)(twips * dc
      .getActualPixelsY() / 1440.0D + 0.5D);
  }
  
  public void print(DeviceContextBase dc, int page)
  {
    getLock();
    int i = convertPointstoTwips(getTopMargin());int j = 
      convertPointstoTwips(getLeftMargin());
    int k = 
      convertPointstoTwips(getPaperWidth() - 
      getLeftMargin() - getRightMargin());
    int m = 
      convertPointstoTwips(getPaperHeight() - 
      getTopMargin() - 
      getBottomMargin());
    // Nothing is drawn when the margins leave no positive width or height, but the lock is still
    // released below.
    if ((k > 0) && (m > 0))
    {
      int n = 0;int i1 = 0;
      boolean bool1 = false;boolean bool2 = false;
      PrintInfo printInfo = printable.getPrintInfo();
      switch (printInfo.m_sPrintSize)
      {
      // Unknown print sizes keep the chart's own twips size, cut to the printable area, and center
      // only as the print info's flags ask.
      default: 
        LZ chartBounds = printable.getTwipsCoordinates();
        n = Math.min(k, chartBounds.width);
        i1 = Math.min(m, chartBounds.height);
        bool2 = printInfo.m_bHCenter;bool1 = printInfo.m_bVCenter;
        break;
      // Size 2 scales the chart to fit the area with its aspect ratio kept and always centers it.
      case 2: 
        CellPoint fittedSize = new CellPoint(k, m);
        LZ chartSize = printable.getTwipsCoordinates();
        LZ.getAspectDimensions(fittedSize, chartSize.width, chartSize.height);
        n = fittedSize.x;i1 = fittedSize.y;bool2 = true;bool1 = true;
        break;
      // Size 3 stretches the chart to fill the whole printable area.
      case 3: 
        n = k;
        i1 = m;
      }
      if (bool2) {
        // Centering adds half the unused space to the offset: a 10000-twip area holding 6000 twips
        // shifts the chart right by 2000.
        j += (k - n) / 2;
      }
      if (bool1) {
        i += (m - i1) / 2;
      }
      dc.setViewportOrg(toPixelsX(dc, j), toPixelsY(dc, i));
      
      printView.invalidateAll();
      printView.setSize(toPixelsX(dc, n), toPixelsY(dc, i1));
      
      printView.draw(dc);
      super.print(dc, page);
    }
    releaseLock();
  }
  
  public void releaseLock()
  {
    printable.releaseLock();
  }
}
