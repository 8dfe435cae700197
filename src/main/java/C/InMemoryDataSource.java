/*
 * Holds chart data in memory: a list of series, category values, one value array per index, series
 * values, and three single titles plus per-index series titles. Setters grow the backing arrays on
 * demand, and many end in invalidateChart, which tells the chart model reached through the holder
 * that its data changed. Reads through getAxisScaleValues copy entries into a caller-supplied
 * array of rows, picking the source by axis type 0, 1 or 2. The element classes are looked up by
 * name on first use and cached in static fields shared by all instances.
 */
package C;

import chart.ChartHolder;
import chart.ChartLimits;
import chart.ChartModel;
import chart.DataSource;
import chart.DataSeriesValues;
import com.mirafen.util.Array;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CS;
import com.mirafen.util.CopyableBase;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

public class InMemoryDataSource extends CopyableBase implements DataSource{

	/**
	 * Cached Class objects, filled lazily by the ternaries below and in fillScaleValues and
	 * valueArrayAt; cellValueClass is shared by several arrays.
	 */
	static Class seriesDataClass;
	static Class cellValueClass;
	static Class arrayClass;
	
	private ChartHolder chartHolder;
	private Array seriesList;
	private Array categoryValues;
	private Array seriesValues;
	private Array valueArrays;	
	private Array seriesTitles;
	private CS categoryTitle;
	private CS extraTitle;
	private CS titleValue;		

	public InMemoryDataSource(ChartHolder owner) {
		this.chartHolder = owner;
		seriesList = new Array(seriesDataClass == null ? ( seriesDataClass = classForName("chart.DataSeriesValues") ) : seriesDataClass);
		categoryValues = new Array(cellValueClass == null ? ( cellValueClass = classForName("com.mirafen.util.CellValue") ) : cellValueClass);
		seriesValues = new Array(cellValueClass == null ? ( cellValueClass = classForName("com.mirafen.util.CellValue") ) : cellValueClass);
		valueArrays = new Array(arrayClass == null ? ( arrayClass = classForName("com.mirafen.util.Array") ) : arrayClass);		
		seriesTitles = new Array(cellValueClass == null ? ( cellValueClass = classForName("com.mirafen.util.CellValue") ) : cellValueClass);		
	}

	public CopyableNode newInstance(UndoContext uc) {
		throw new UnsupportedOperationException();
	}

	public void copy(ArrayValue cnOriginal, UndoContext uc) {
		// Each array and title is cloned through ChartLimits with uc. The holder is not cloned:
		// getDstCopy maps it through uc after the base copy has run.
		InMemoryDataSource copy = (InMemoryDataSource) cnOriginal;
		seriesList = (Array) ChartLimits.clone(copy.seriesList, uc);
		categoryValues = (Array) ChartLimits.clone(copy.categoryValues, uc);		
		valueArrays = (Array) ChartLimits.clone(copy.valueArrays, uc);
		seriesValues = (Array) ChartLimits.clone(copy.seriesValues, uc);		
		seriesTitles = (Array) ChartLimits.clone(copy.seriesTitles, uc);
		titleValue = (CS) ChartLimits.clone(copy.titleValue, uc);		
		categoryTitle = (CS) ChartLimits.clone(copy.categoryTitle, uc);
		extraTitle = (CS) ChartLimits.clone(copy.extraTitle, uc);		
		super.copy(cnOriginal, uc);
		chartHolder = (ChartHolder) ChartLimits.getDstCopy(copy.chartHolder, uc);
	}

	public void clear() {
		seriesList.clear();
		categoryValues.clear();
		valueArrays.clear();		
		seriesValues.clear();		
		seriesTitles.clear();		
		titleValue = null;		
		categoryTitle = null;		
		extraTitle = null;
	}

	public void deleteAxisTitle(short axisType, int seriesIndex) {
		setAxisTitleValue(axisType, seriesIndex, null);
	}

	public void deleteSeries(int n) {
		// The plot is told which series id went away, and series after n move down one index in
		// seriesList.
		seriesList.delete(n, 1);
		seriesList.shrink();
		getChartModel().m_plot.removeSeriesFromID(n);
		invalidateChart();
	}

	public void deleteTitle() {
		setTitleValue(null);
	}

	public Array getAxisScaleValues(short axisType, int firstScale, Array values) {
		
		int n;
		switch(axisType){
			// For an x-value scale there is one row only when category values exist, sized to
			// them; otherwise one row is always produced, sized to the model's category display
			// count.
			case 0:			
				int scales;
				if(getChartModel().isXValueScale()){
					scales = categoryValues.getSize();
					n = scales > 0 ? 1 : 0;
				}
				else{
					scales = getChartModel().getCategoryDisplayValueCount();
					n = 1;
				}
				fillScaleValues(values, categoryValues, n, scales);
				break;				
									
			case 1:				
				// A missing value array at firstScale yields zero rows, so fillScaleValues never
				// reads the null source.
				Array array = (Array) valueArrays.getObject(firstScale);
				int m = array != null ? array.getSize() : 0;
				fillScaleValues(values, array, m > 0? 1 : 0, m);
				break;				
									
			case 2:
				int valueCount = getSeriesCount();
				fillScaleValues(values, seriesValues, 1, valueCount);
				break;				
		}	
		return values;		
	}

	public CS getAxisTitleValue(short axisType, int n) {
		switch(axisType){
			case 0:			
				return categoryTitle;
			case 1:
				return (CS) seriesTitles.getObject(n);
			case 2:
				return extraTitle;				
		}
		// Axis types other than 0, 1 and 2 have no title.
		return null;		
	}

	public CS getDataPointValue(int seriesIndex, int xAxisIndex, int yAxisIndex) {
		// seriesAt grows the list, so reading a series past the end creates new series up to it.
		return (CS) seriesAt(seriesIndex).getDataPointValue(xAxisIndex, yAxisIndex);
	}

	public int getDataPointCount(int n) {
		return seriesAt(n).getDataPointCount();
	}

	public int getSeriesCount() {
		return seriesList.getSize();
	}

	public CS getSeriesNameValue(int n) {
		return (CS) seriesAt(n).getName();
	}

	public CS getTitleValue() {
		return titleValue;
	}

	public boolean isDataSettable() {
		return true;
	}

	public boolean isDataSeriesVisible(int seriesIndex) {
		return true;
	}

	public void setAxisScaleValue(short axisType, int nMain, int n2, int valueIndex, CS cellValue) {
		switch(axisType){
			case 0:			
				// Writing past the end first grows the store to valueIndex+1 entries, e.g. index 4
				// on a store of 2 gives size 5.
				if(valueIndex >= categoryValues.getSize()){
					setAxisScaleValueCount(axisType, nMain, valueIndex+1);
				}
				categoryValues.setObject(valueIndex, cellValue);
				break;			
					
			case 1:
				// valueArrayAt creates the array for nMain if needed, so a new index never reads
				// null.
				Array array = valueArrayAt(nMain);
				if(valueIndex >= array.getSize()){
					setAxisScaleValueCount(axisType, nMain, valueIndex+1);
				}				
				array.setObject(valueIndex, cellValue);
				break;				
				
			case 2:
				if(valueIndex >= seriesValues.getSize()){
					setAxisScaleValueCount(axisType, nMain, valueIndex+1);
				}
				seriesValues.setObject(valueIndex, cellValue);
				break;				
		}
		
		invalidateChart();		
	}

	public void setAxisScaleValueCount(short axisType, int nMain, int i) {
		switch(axisType){
			case 0:
				categoryValues.setSize(i, true);
				break;			
				
			case 1:
				valueArrayAt(nMain).setSize(i, true);
				break;								
				
				
			case 2:
				seriesValues.setSize(i, true);
				break;								
		}
		
		invalidateChart();		
	}

	public void setAxisTitleValue(short axisType, int n, CS cellValue) {
		switch(axisType){
			case 0:
				categoryTitle = cellValue;
				break;
			case 1:
				if(n >= seriesTitles.getSize()){
					// Same growth rule as the scale values: title n forces size n+1.
					seriesTitles.setSize(n+1, true);
				}
				seriesTitles.setObject(n, cellValue);
				break;
			case 2:
				extraTitle = cellValue;
				break;				
		}
		invalidateChart();				
	}

	public void setDataPointCount(int seriesIndex, int n) {
		seriesAt(seriesIndex).setDataPointCount(n); 
	}


	public void setDataPointValue(int seriesIndex, int n, int valueCount, CS value) {
		seriesAt(seriesIndex).setDataPointValue(n, valueCount, value);
	}

	public void setSeriesCount(int n) {
		int oldCount = getSeriesCount();
		// Equal counts change nothing and do not invalidate. Growing fills each new slot with a
		// fresh DataSeriesValues bound to this source; shrinking only resizes.
		if(oldCount!=n){
			seriesList.setSize(n, true);
			for (int i = oldCount; i < n; i++) {				
				seriesList.setObject(i, new DataSeriesValues(this));	
			}
			
			invalidateChart();
		}	
	}

	public void setSeriesNameValue(int n, CS value) {
		seriesAt(n).setName(value); 
	}

	public void setTitleValue(CS value) {
		titleValue = value;
		invalidateChart();	
	}

	public void validateData() {
	}
	
	//INTERNAL METHODS
	
	public void invalidateChart(){        
		// Many changes funnel here; the model is fetched from the holder each time, so after copy
		// it is the chart of the mapped holder.
		getChartModel().invalidateData();
	}
	
	private ChartModel getChartModel(){
		return chartHolder.getChart();
	}
	
	// fills n rows of the result with the first size entries of cellValues
	private void fillScaleValues(Array array, Array cellValues, int n, int size) {
		// All n rows get the same entries of cellValues in the same order, and each row is resized
		// to size first.
		setArrayOfArrays(array, cellValueClass == null ? ( cellValueClass = classForName("com.mirafen.util.CellValue") ) : cellValueClass, n);
		for(int i=0; i<n; i++){
			Array row = (Array) array.getObject(i);
			row.setSize(size, true);
			for(int j=0; j<size; j++){ 
				row.setObject(j, cellValues.getObject(j));
			}			
		}		
	}

	private DataSeriesValues seriesAt(int index){
		// Example: index 3 with one series calls setSeriesCount(4), adding three new series before
		// the read.
		if(index >= getSeriesCount()){
			setSeriesCount(index+1);
		}
		return (DataSeriesValues) seriesList.getObject(index);	
	}	
	
	private Array valueArrayAt(int index){
		// Growing creates an empty value array at every new index up to index.
		if(index>=valueArrays.getSize()){
			int oldSize = valueArrays.getSize();
			valueArrays.setSize(index+1, true);
			for(int i=oldSize; i<=index; i++){
				valueArrays.setObject(i, new Array(cellValueClass == null ? ( cellValueClass = classForName("com.mirafen.util.CellValue") ) : cellValueClass));
			}
		}
		return (Array) valueArrays.getObject(index);
	}
	
	static Class classForName(String s){
		try{
			return Class.forName(s);
		}catch(ClassNotFoundException e){
			// A missing class surfaces as an Error carrying the ClassNotFoundException as its
			// cause, so callers need no checked handling.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
	
}
