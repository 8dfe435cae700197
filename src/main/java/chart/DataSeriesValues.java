/*
 * Keeps a series name and a list of data points, each a three-slot Array, for an
 * InMemoryDataSource. Setters call notifyOwner so the owner invalidates its chart;
 * setDataPointCount does so only when the count changes. copy clones the points and the name
 * through ChartLimits.clone and maps the owner to its copy in the same UndoContext.
 */
package chart;

import C.InMemoryDataSource;
import com.mirafen.util.Array;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CellValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.UndoContext;

/**
 * Holds the name and the data point values of a chart series.
 *
 */
public class DataSeriesValues extends ObjectBase
{	
	private Array dataPoints;
	private CellValue name;
	private InMemoryDataSource owner;
	/**
	 * Used by newInstance; sets no fields itself.
	 */
	protected DataSeriesValues(final DataSeriesValues original, final UndoContext cloner) {
		super(original, cloner);
	}

	public DataSeriesValues(InMemoryDataSource owner)
	{
		this.owner = owner;
		// The Class is loaded on first construction and cached in the static field.
		dataPoints = new Array(
				classArray == null ? (classArray = loadClass("com.mirafen.util.Array")) : classArray);
	}

	public CopyableNode newInstance(final UndoContext cloner) {
		return new DataSeriesValues(this, cloner);
	}
	public void copy(final ArrayValue original, final UndoContext cloner) {
		final DataSeriesValues source = (DataSeriesValues) original;
		dataPoints = (Array) ChartLimits.clone(source.dataPoints, cloner);
		name = (CellValue) ChartLimits.clone(source.name, cloner);
		super.copy(original, cloner);
		owner = (InMemoryDataSource) ChartLimits.getDstCopy(source.owner, cloner);
	}
	public CellValue getDataPointValue(int i, int element)
	{
		// i must be below getDataPointCount.
		return (CellValue)getDataPoint(i).getObject(element);
	}

	public int getDataPointCount()
	{
		return dataPoints.getSize();
	}

	public CellValue getName()
	{
		return name;
	}

	/**
	 * Growing from 2 to 5 adds fresh three-slot points at 2, 3 and 4. Shrinking only resizes.
	 */
	public void setDataPointCount(int iValue)
	{
		int iCurrentDataPoint = getDataPointCount();
		if(iCurrentDataPoint != iValue)
		{
			dataPoints.setSize(iValue, true);
			for(int i = iCurrentDataPoint; i < iValue; i++)
			{
				Array dataPoint = new Array(
						classCellValue == null ? (classCellValue = loadClass("com.mirafen.util.CS")) : classCellValue);
				dataPoint.setSize(3, true);
				dataPoints.setObject(i, dataPoint);
			}

			notifyOwner();
		}
	}
	public void setDataPointValue(int i, int element, CellValue cellvalue)
	{
		// Writing past the end grows the list first: i 4 on 2 points grows it to 5.
		if(i >= getDataPointCount())
			setDataPointCount(i + 1);
		getDataPoint(i).setObject(element, cellvalue);
		notifyOwner();
	}

	public void setName(CellValue cellvalue)
	{
		name = cellvalue;
		notifyOwner();
	}

	private Array getDataPoint(int i)
	{
		return (Array)dataPoints.getObject(i);
	}

	private void notifyOwner() {
		owner.invalidateChart();
	}
	static java.lang.Class classArray;
	static java.lang.Class classCellValue;

	static java.lang.Class loadClass(java.lang.String className) {
		try {
			return java.lang.Class.forName(className);
		} catch (java.lang.ClassNotFoundException e) {
			// Rethrows as an unchecked NoClassDefFoundError that carries the original cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
