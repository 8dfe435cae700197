package app.chart;

/**
 * Options for sorting
 */
public class SortOptions extends com.mirafen.util.CompareContext {
    /** Mode of sorting data points */
    private short sortPercentMode;
    
    /** Mode of sorting series */
    private short sortSeriesMode;
    
    /**
     * Returns whether the data points should be sorted
     * according to their percent value
     */
    public boolean isSortDataPointByPercentValue() {
        return (sortPercentMode == 2);
    }
    
    /**
     * Specify that the data points should be sorted
     * according to their percent value
     */
    public void setSortDataPointByPercentValue() {
        this.sortPercentMode = 2;
    }

    /**
     * Returns whether series should be sorted by index number
     */
    public boolean isSortSeriesByIndex() {
        return (sortSeriesMode == 0);
    }
    
    /**
     * Specifies that the series should be sorted by index number.
     */
    public void setSortSeriesByIndex() {
        this.sortSeriesMode = 0;
    }
    
    
}
