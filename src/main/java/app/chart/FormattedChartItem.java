package app.chart;

import com.mirafen.util.CopyUtil;
import com.mirafen.CellException;
import com.mirafen.paint.ColorRef;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.SharedCopyable;

/**
 * Base class for chart items that carry a line format. Provides the internal
 * methods required to apply and modify that formatting.
 */
public abstract class FormattedChartItem extends SharedCopyable {
    /** Line formatting. */
    public LineStyle m_line;
    
    protected FormattedChartItem() {
        super();
        m_line = new LineStyle();
    }
    
    /**
     * m_line is not created here; sharedCopy clones it from the source.
     */
    protected FormattedChartItem(FormattedChartItem copy, ComputeContext context) {
        super(copy, context);
    }
    
    /**
     * Subclasses that are copied must supply their own instance.
     */
    @Override
    public Copyable sharedNewInstance(ComputeContext context) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void sharedCopy(CopySource source, ComputeContext context) {
        //get my copy
        FormattedChartItem copy = (FormattedChartItem) source;
        
        //copy the line formatting
        m_line = (LineStyle) CopyUtil.clone(copy.m_line, context);
        
        //copy parent
        super.sharedCopy(source, context);
    }
    
    protected abstract ChartModel getChart();
    
    /**
     * Deletes chart item.
     */
    public void delete() {
        // Deleting only hides the line; the item itself stays.
        setVisible(false);
    }
    
    /**
     * @return ElementFormat describing this object formatting.
     */
    public ElementFormat getFormat() {
        ElementFormat iFormat = new ElementFormat(getChart());
        exportFormat(iFormat);
        return iFormat;
    }
    
    /**
     * @return the line style of this item.
     */
    public LineStyle getLineStyle() {
        return m_line;
    }
    
    /**
     * @return true if line formattings matches default line formattings
     */
    public boolean isDefaultFormat() {
        // Default means no line, with weight and color both 0.
        return m_line.isNull() && isWeightDefault() && isColorDefault();
    }
    
    private boolean isColorDefault() {
        return (m_line.getColor() == 0);
    }
    
    private boolean isWeightDefault() {
        return (m_line.getWeight() == 0);
    }
    
    /**
     * @return true if item is visible.
     */
    public boolean isVisible() {
        // Visibility follows the line: a line set to none hides the item.
        return !m_line.isNull();
    }
    
    /**
     * Applies formatting to object.
     * @param iFormat specifies the formatting
     */
    public void setFormat(ElementFormat iFormat) throws CellException{
        // Values are turned into indexes before the format is imported.
        iFormat.values2Indexes();
        importFormat(iFormat);
        onFormatChanged();
    }
    
    /** Show/hide item in chart. */
    public void setVisible(boolean visible) {
        // Acts only on a real switch. Showing gives an automatic line, and onFormatChanged runs
        // once per change.
        if (isVisible() != visible) {
            if (visible) {
                m_line.setAuto();
            } else {
                m_line.setNone();
            }
            
            onFormatChanged();
        }
    }
    
    void initLineAuto() {
        m_line.resetTo(true);
    }
    
    void copyLineFrom(FormattedChartItem src) {
        m_line.init(src.m_line);
    }
    
    /**
     * Hook for subclasses; it does nothing here.
     */
    void onFormatChanged() {
    }
    
    protected void exportFormat(ElementFormat iFormat) {
        iFormat.line.copyFrom(m_line);
    }
    
    void importFormat(ElementFormat iFormat) {
        iFormat.line.copyTo(m_line);
    }
    
    public RWLineImpl getRWLine() {
        return new RWLineImpl();
    }
    
    public class RWLineImpl extends RWLineBase {
        
        public void setVisible(boolean visible) {
            FormattedChartItem.this.setVisible(visible);
        }
        
        @Override
        public void setExcel2007ShapePropertiesDefaults() {
            getPen().setDefaultColor(new ColorRef(defaultPenColor()));
            // The weight is set on the item's own line style.
            FormattedChartItem.this.getLineStyle().setWeight(15);
        }
        
        protected int defaultPenColor() {
            return 0;
        }
        
        protected RWLineImpl() {
            // Wraps the item's own line, so edits through this wrapper change m_line directly.
            this(FormattedChartItem.this.m_line);
        }
        
        protected RWLineImpl(LineStyle line) {
            super(FormattedChartItem.this.getChart(), null, line);
        }
    };
    
}
