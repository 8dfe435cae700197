/*
 * Keeps the split settings of a pie plot group and uses them to set the split flag on each data
 * point of the group's first visible series. applySplit picks the rule from m_sSplitType: 0 splits
 * off the last points by count, 1 the points below a value, 2 the points below a percentage of the
 * total, and 3 keeps the flags that setSplitCustom set one by one. While m_bAutoSplit is on, the
 * split position and value are recomputed from the series each time they are read or applied.
 * Setters call refresh, which invalidates the owning group and, when asked, reapplies the split.
 */
package app.chart;

import com.mirafen.util.CopyUtil;
import com.mirafen.util.ArrayUtil;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;

public class PieSplitOptions extends ArrayUtil {
    /**
     * Plot group whose series are split; refresh invalidates it after changes.
     */
    private PlotGroup owner;
    
    public boolean m_bBarOfPie;
    public boolean m_bAutoSplit;
    public short m_sSplitType;
    public int m_iSplitPosition;
    public int m_iSplitPercent;
    public double m_dSplitValue;
    public int m_iSizePercent;
    public int m_iGapRatio;
    
    PieSplitOptions(PlotGroup owner) {
        this.owner = owner;
    }
    
    protected PieSplitOptions(PieSplitOptions copy, ComputeContext context) {
        super(copy, context);
    }
    
    @Override
    public Copyable newInstance(ComputeContext context) {
        return new PieSplitOptions(this, context);
    }
    
    /**
     * The owner is mapped last, to its counterpart in the copy context, so the copy points at the
     * copied plot group.
     */
    @Override
    public void copy(CopySource source, ComputeContext context) {
        //get my copy
        PieSplitOptions copy = (PieSplitOptions) source;
        
        //copy all my own primitive fields
        m_bBarOfPie = copy.m_bBarOfPie;
        m_bAutoSplit = copy.m_bAutoSplit;
        m_sSplitType = copy.m_sSplitType;
        m_iSplitPosition = copy.m_iSplitPosition;
        m_dSplitValue = copy.m_dSplitValue;
        m_iSplitPercent = copy.m_iSplitPercent;
        m_iSizePercent = copy.m_iSizePercent;
        m_iGapRatio = copy.m_iGapRatio;
        
        //copy parent (before all other objects - numbers and strings)
        super.copy(source, context);
        
        //copy other compUtil object
        owner = (PlotGroup) CopyUtil.getDstCopy(copy.owner, context);
    }
    
    public int getGapRatio() {
        return m_iGapRatio;
    }
    
    public int getSizePercent() {
        return m_iSizePercent;
    }
    
    public int getSplitPercent() {
        return m_iSplitPercent;
    }
    
    /**
     * With auto split the position is recomputed first as the ceiling of a third of the point
     * count, e.g. 7 points give 3.
     */
    public int getSplitPosition() {
        computeSplitPosition();
        return m_iSplitPosition;
    }
    
    public short getSplitType() {
        return m_sSplitType;
    }
    
    /**
     * With auto split this is the mean absolute Y value; a series with no points gives 0/0, which
     * is NaN for doubles.
     */
    public double getSplitValue() {
        computeSplitValue();
        return m_dSplitValue;
    }
    
    public boolean isAutoSplit() {
        return m_bAutoSplit;
    }
    
    public boolean isBarOfPie() {
        return m_bBarOfPie;
    }
    
    public boolean isSplitCustom(int datPointIdx) {
        DataPoint point = visibleSeries().getDataPointImpl(datPointIdx);
        return point.split;
    }
    
    /**
     * Only a real change triggers refresh, which rebuilds plot data but does not reapply the
     * split.
     */
    public void setGapRatio(int gapRatio) {
        if (m_iGapRatio != gapRatio) {
            m_iGapRatio = gapRatio;
            refresh(true, false);
        }
    }
    
    /**
     * Editing one point turns auto split off. The split is reapplied only for custom type 3,
     * because types 0 to 2 set every point's flag again in applySplit.
     */
    public void setSplitCustom(int datPointIdx, boolean custom) {
        DataPoint point = visibleSeries().getDataPointImpl(datPointIdx);
        if (point.split != custom) {
            point.split = custom;
            if (m_sSplitType == 3) {
                refresh(true, true);
            }
            m_bAutoSplit = false;
        }
    }
    
    /**
     * Defaults: split by position with auto split, 2 points, 33 percent, value 0, size 75 and gap
     * 100.
     */
    void resetDefaults() {
        m_bBarOfPie = false;
        m_bAutoSplit = true;
        m_sSplitType = 0;
        m_iSplitPosition = 2;
        m_iSplitPercent = 33;
        m_dSplitValue = 0D;
        m_iSizePercent = 75;
        m_iGapRatio = 100;
    }
    
    void refresh(boolean buildPlotData, boolean applySplit) {
        owner.invalidate(buildPlotData);
        if (applySplit) {
            applySplit();
        }
    }
    
    /**
     * After the type-specific pass, the series' dummy point is marked dummy and gets a split flag
     * that is the opposite of whether any point is split. Then the series is updated. Type 3 and
     * unknown types leave the point flags as they are.
     */
    void applySplit() {
        //0: by position, 1: by value, 2: by percent, 3: custom
        switch(m_sSplitType) {
            case 0:
            splitByCount();
            break;
            
            case 1:
            splitByValue();
            break;
            
            case 2:
            splitByPercent();
            break;
            
            case 3:
            applyCustomSplit();
            break;
            
            
            default:
            break;
        }
        
        DataPoint dummyPoint =  visibleSeries().getDummyPoint();
        dummyPoint.dummy = true;
        dummyPoint.split = !hasCustomSplit();
        
        visibleSeries().update(false);
    }
    
    /**
     * Without auto split the stored position is kept as set.
     */
    private void computeSplitPosition() {
        if (m_bAutoSplit) {
            m_iSplitPosition = (int) numeric.NumberComparator.ceil((visibleSeries().getPointCount() * 1D/3D));
        }
    }
    
    private void computeSplitValue() {
        if (m_bAutoSplit) {
            Series series = visibleSeries();
            int count = series.getPointCount();
            double totalValue = 0;
            int i;
            for (i=0; i<count; i++) {
                totalValue += series.getDataPointImpl(i).getYValueAbsolute();
            }
            // After the loop i equals count, so this is the average.
            m_dSplitValue = totalValue/i;
        }
    }
    
    private boolean hasCustomSplit() {
        Series series = visibleSeries();
        int count = series.getPointCount();
        for (int i=0; i<count; i++) {
            if (series.getDataPointImpl(i).split) {
                return true;
            }
        }
        return false;
    }
    
    //keep custom split as it is
    private void applyCustomSplit() {
        
    }
    
    private void splitByPercent() {
        Series series = visibleSeries();
        int count = series.getPointCount();
        double totalValue = series.getAbsoluteYValueTotal(true);
        // The product is a double before the division, so no integer truncation happens: a total
        // of 200 at 33 percent gives 66, and points with a Y value below 66 are split.
        double percentMark = totalValue * m_iSplitPercent/100;
        
        for (int i=0; i<count; i++) {
            DataPoint point = series.getDataPointImpl(i);
            point.split = point.getYValue() < percentMark;
        }
    }
    
    private void splitByCount() {
        Series series = visibleSeries();
        int count = series.getPointCount();
        
        //compute split position
        computeSplitPosition();
        
        // The last m_iSplitPosition points are split: with 7 points and position 3, splitPos is 4
        // and indices 4 to 6 are split. A position larger than the count makes splitPos negative
        // and splits every point.
        int splitPos = count - m_iSplitPosition;
        for (int i=0; i<count; i++) {
            series.getDataPointImpl(i).split = i >= splitPos;
        }
    }
    
    private void splitByValue() {
        Series series = visibleSeries();
        int count = series.getPointCount();
        
        //compute split value
        computeSplitValue();
        
        // Points below the split value are split; with auto split, values 10, 20 and 60 give an
        // average of 30, so the first two are split.
        for (int i=0; i<count; i++) {
            DataPoint point = series.getDataPointImpl(i);
            point.split = point.getYValue() < m_dSplitValue;
        }
    }
    
    /**
     * Returns the first series whose m_bVisible is set, and falls back to series 0 when none is
     * visible.
     */
    private Series visibleSeries() {
        int count = owner.getSeriesCount();
        Series series;
        for (int i=0; i<count; i++) {
            series = owner.getSeriesImpl(i);
            if (series.m_bVisible) {
                return series;
            }
        }

        //no visible series
        return owner.getSeriesImpl(0);
    }
}
