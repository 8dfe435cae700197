/*
 * Category axis scale that turns the value count and the stored label and tick frequencies into
 * layout counts and index mappings. The three frequency fields are carried over by copy and init,
 * and resetDefaults sets them to 1, 1 and true. Every layout method goes through the effective
 * frequencies, which fall back to 1 when frequencies are ignored or the axis has multiple levels.
 */
package C;

import chart.Axis;
import chart.AxisScale;
import chart.ChartLimits;
import com.mirafen.CellException;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.NumberFormatBuffer;
import com.mirafen.util.UndoContext;

public class CategoryAxisScale extends AxisScale {
    /**
     * Stored and returned as is; it stays -1 until setOffset is called.
     */
    private int offset = -1;

    public int m_iLabelFrequency;
    public int m_iTickFrequency;
    public boolean m_bAutoLabelFrequency;
        
    CategoryAxisScale(Axis axisModel){
        super(axisModel);        
    }    
    
    protected CategoryAxisScale(CategoryAxisScale axis, UndoContext uc) {
        super(axis, uc);
    }
    
    public CopyableNode newInstance(UndoContext uc) {
        return new CategoryAxisScale(this, uc);
    }

    public void copy(ArrayValue obj, UndoContext uc) {
        CategoryAxisScale axis = (CategoryAxisScale)obj;
        m_iLabelFrequency = axis.m_iLabelFrequency;
        m_iTickFrequency = axis.m_iTickFrequency;
        m_bAutoLabelFrequency = axis.m_bAutoLabelFrequency;
        super.copy(obj, uc);
    }

    public boolean doCrossBetween() {
        // Every chart type except 13 crosses between categories, and that choice shifts both the
        // division count and the label count below.
        return getChartType() != 13;
    }

    public boolean doOptimizeLabelFrequency() {
        return true;
    }

    public int getLabelCountForLayout() {
        // Example with crossing: 10 values and frequency 3 give 10/3 = 3 labels, plus 1 for the
        // remainder, so 4. Without crossing there are 9 divisions, 9/3 = 3, plus 1 for the closing
        // label, so also 4.
        int divisions = getMajorDivisionsForLayout();
        int frequency = getEffectiveLabelFrequency();
        int count = divisions / frequency;
        if(doCrossBetween()){
            count +=  divisions % frequency > 0 ? 1 : 0;
        }
        else{
            ++count;
        }
        return count;
    }

    public int getTickLabelFrequency() {
        return m_iLabelFrequency;
    }

    public int getLabelIndexFromLayoutIndex(int index){
        return index * getEffectiveLabelFrequency();
    }

    public int getMajorDivisionsForLayout() {
        int v = getValueCount();
        // Crossing uses one division per value, otherwise one fewer; the floor of 1 means 0 or 1
        // values still yield a single division.
        return Math.max(doCrossBetween() ? v : v-1, 1);
    }
        
    public int getTickCountForLayout(boolean minor) {
        // Only minor ticks are counted here, and major returns 0. Example: 10 divisions with tick
        // frequency 4 give 10/4 + 1 = 3.
        return minor ? (getMajorDivisionsForLayout() / getEffectiveTickFrequency()) + 1 : 0;
    }
        
    public int getTickFrequency() throws CellException{
        return m_iTickFrequency;
    }
    
    public int getTickIndexFromLayoutIndex(int index, boolean minor){
        return minor ? index * getEffectiveTickFrequency() : index;
    }        
        
    public short getType() {
        return 3;
    }

    public boolean isScaledForLayout() {
        // Turns false once setTickLabelFrequency clears the auto flag; scaleLinear changes the
        // frequency but keeps the flag.
        return m_bAutoLabelFrequency && !isMultipleLevels();
    }

    public void scaleLinear(int i) {
        m_iLabelFrequency = i;
    }

    public void setTickFrequency(int i) throws CellException{
        if(!ChartLimits.checkCategoryScaleValue(i)){
            throwBadArgument();            
        }
        // Values rejected by ChartLimits never reach this point, and refresh runs only when the
        // stored value actually changes.
        if(m_iTickFrequency != i){
            m_iTickFrequency = i;
            refresh(false);        
        }        
    }
        
    public void updateValues() {
    }
        
    public void validate() {        
    }
    
    public NumberFormatBuffer valueToBufferForLayout(int seriesIndex, int layoutIndex, NumberFormatBuffer numberFormatBuffer){
        return valueToBuffer(seriesIndex, getLabelIndexFromLayoutIndex(layoutIndex), numberFormatBuffer);
    }
    
    //INTERNAL METHODS
    
    int getEffectiveLabelFrequency(){
        return isFrequencyIgnored() || isMultipleLevels() ? 1 : m_iLabelFrequency;
    }
    
    int getEffectiveTickFrequency(){
        return isFrequencyIgnored() || isMultipleLevels() ? 1 : m_iTickFrequency;
    }
    
    protected void resetDefaults() {
        super.resetDefaults();
        m_iTickFrequency = m_iLabelFrequency = 1;
        m_bAutoLabelFrequency = true;
    }
    
    public void init(CategoryAxisScale axis) {
        super.init(axis);
        m_iLabelFrequency = axis.m_iLabelFrequency;
        m_iTickFrequency = axis.m_iTickFrequency;
        m_bAutoLabelFrequency = axis.m_bAutoLabelFrequency;
    }
        
    void updateData() {
        // Fills the label levels array from the data source for this axis's type and index.
        getDataSource().getAxisScaleValues(getAxisType(), getAxisIndex(), getLabelLevelsArray());
    }

    public void setTickLabelFrequency(int n) {
       m_bAutoLabelFrequency = false;
       m_iLabelFrequency = n;
    }

    public void setOffset(int i) {
        offset = i;
    }

    public int getOffset() {
        return offset;
    }
}
