package C;

import app.chart.DataPoint;
import app.chart.ElementFormat;
import app.chart.FormattedChartItem;
import app.chart.Plot;
import app.chart.Series;
import chart.Axis;
import chart.AxisScale;
import chart.ChartLimits;
import chart.ChartModel;
import chart.ClampUtil;
import chart.LegendItem;
import chart.LegendLayout;
import chart.Matrix;
import chart.PlotValue;
import chart.PlotValues;
import chart.SeriesLegendEntry;
import com.mirafen.CellException;
import com.mirafen.util.Copyable;
import com.mirafen.util.Array;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CopySource;
import com.mirafen.util.StrategyCopyContext;
import com.mirafen.util.LegendFormat;
import com.mirafen.util.NumberFormatBuffer;

/**
 * Represents a Trend Line on a chart type that supports Trend Lines. A trend
 * line represents a trend in the series data. A series can have multiple trend
 * lines.
 */
public
class TrendLine extends FormattedChartItem implements SeriesLegendEntry.Source
{
	/**
	 * The constant Y value for linear and polynomial types.
	 */
	public double m_dIntercept;

	/**
	 * The number of units before the start of the trend line.
	 */
	public double m_dForecastBackward;

	/**
	 * The number of units after the end of the trend line.
	 */
	public double m_dForecastForward;

	/**
	 * Whether to display the equation on the chart.
	 */
	public boolean m_bDisplayEquation;

	/**
	 * Whether to display the R squared value on the chart.
	 */
	public boolean m_bDisplayRSquared;

	/**
	 * The number of data points to average.
	 */
	public int m_iPeriod;

	/**
	 * The polynomial order.
	 */
	public int m_iOrder;

	/**
	 * The trend line type: -1 linear, 0 polynomial, 1 exponential,
	 * 2 logarithmic, 3 power, 4 moving average.
	 */
	public short m_sType;

	/**
	 * The legend item to represent this series in the legend.
	 */
	public LegendItem m_legendItem;

	/**
	 * The parent series.
	 */
	private Series series;

	/**
	 * The series name buffer.
	 */
	private CharBuffer nameBuffer;

	/**
	 * Whether to automatically generate the trend line name.
	 */
	private boolean autoText;

	/**
	 * The fitted trend line values.
	 */
	private PlotValues plotValues;

	/**
	 * Whether new values need to be calculated.
	 */
	private boolean dirty;

	/**
	 * The minimum X value.
	 */
	private double minX;

	/**
	 * The maximum X value.
	 */
	private double maxX;

	TrendLine (Series series)
	{
		this.series = series;
		m_legendItem = new SeriesLegendEntry(this);
		nameBuffer = new CharBuffer();
	}

	/**
	 * Constructs a TrendLine from an existing instance.
	 * @param source		The TrendLine to copy.
	 * @param context		The CopyContext for resolving parent
	 *						dependencies.
	 */	
	protected
	TrendLine (TrendLine source, StrategyCopyContext context)
	{
		super(source, context);
	}

	/**
	 * Returns a cloned copy of this object.
	 * @param context 		The CopyContext for resolving parent
	 *						dependencies.
	 */
	public
	Copyable sharedNewInstance (com.mirafen.util.ComputeContext context)
	{
		return new TrendLine(this, StrategyCopyContext.of(context));
	}

	/**
	 * Copies fields from another copied object.
	 * @param source 		The object that was copied.
	 * @param context 		The CopyContext for resolving parent 
	 *						and custom object dependencies.
	 */	
	public
	void sharedCopy (CopySource source, com.mirafen.util.ComputeContext context)
	{
		TrendLine tlSrc = (TrendLine) source;

		nameBuffer = (CharBuffer) ChartLimits.clone(
			tlSrc.nameBuffer, context
		);
		m_legendItem = (SeriesLegendEntry) ChartLimits.clone(
			tlSrc.m_legendItem, context
		);
		autoText = tlSrc.autoText;

		m_bDisplayEquation = tlSrc.m_bDisplayEquation;
		m_bDisplayRSquared = tlSrc.m_bDisplayRSquared;
		m_dIntercept = tlSrc.m_dIntercept;
		m_dForecastBackward = tlSrc.m_dForecastBackward;
		m_dForecastForward = tlSrc.m_dForecastForward;
		m_iPeriod = tlSrc.m_iPeriod;
		m_iOrder = tlSrc.m_iOrder;
		m_sType = tlSrc.m_sType;

		super.sharedCopy(source, context);

		// The series is resolved only after super.sharedCopy. The cached plot values are not copied, so
		// they are recomputed on first use.
		series = (Series) ChartLimits.getDstCopy(tlSrc.series, context);
		markDirty();
	}	

	/**
	* Removes this trend line from its parent series.
	*/
	public
	void delete ()
	{
		series.removeTrendLineNoCheck(getIndex());
	}

	/**
	 * Gets the line width this trend line assumes by default. 
	 */
	public
	int getAutoLineWidth ()
	{
		return 30;
	}

	/**
	 * Gets the palette index this tend line assumes by default. 
	 */
	public
	int getAutoPaletteIndex ()
	{
		return 0;
	}

	/**
	 * The number of units before the start of the trend line that will
	 * be included in calculating the trend line plot values.
	 *
	 * @see #setForecastBackward
	 * @see #setForecastForward
	 */
	public
	double getForecastBackward ()
	{
		return m_dForecastBackward;
	}

	/**
	 * The number of units after the end of the trend line that will 
	 * be included in calculating the trend line plot values.
	 *
	 * @see #setForecastBackward
	 * @see #setForecastForward
	 */
	public
	double getForecastForward ()
	{
		return m_dForecastForward;
	}

	/**
	 * Gets the index of this trend line in the series trend line array.
	 */
	public
	int getIndex ()
	{
		return series.getTrendLineArray().find(this);
	}

	/**
	 * The Y-axis intercept value of the trend line. If it is an automatic 
	 * value, the return value will be zero.
	 *
	 * @see #setIntercept
	 * @see #isAutoIntercept
	 */
	public
	double getIntercept ()
	{
		return isAutoIntercept() ? 0.0 : m_dIntercept;
	}

	/**
 	 * Gets the trend line name or manual name if set.
	 */
	public
	String getName ()
	{
		return nameBuffer.toString();
	}

	/**
	 * Gets the polynomial order. 
	 *
	 * @see #setOrder
	 */
	public
	int getOrder ()
	{
		return m_iOrder;
	}

	/**
	 * Gets the moving average period.
	 *
	 * @see #setPeriod
	 */
	public
	int getPeriod ()
	{
		return m_iPeriod;
	}

	/**
	 * Gets the index of the parent series.
	 */
	public
	int getSeriesIndex ()
	{
		return series.getIndex();
	}

	/**
	 * The type of the trend line. One of:
	 * <table cols=2>
	 * <tr>
	 *		<tr align="center">
	 *			<td><b>Value</b></td>
	 *			<td><b>Purpose</b></td>
	 *		</tr>
	 *		<tr>
	 *			<td>-1</td>
	 *			<td>Plots values computed using linear regression.</td>
	 *		</tr>
	 *		<tr>
	 *			<td>0</td>
	 *			<td>Plots values computed using polynomial regression.</td>
	 *		</tr>
	 *		<tr>
	 *			<td>1</td>
	 *			<td>Plots values computed using exponential regression.</td>
	 *		</tr>
	 *		<tr>
	 *			<td>2</td>
	 *			<td>Plots values computed using logarithmic regression.</td>
	 *		</tr>
	 *		<tr>
	 *			<td>3</td>
	 *			<td>Plots values computed using power regression.</td>
	 *		</tr>
	 *		<tr>
	 *			<td>4</td>
	 *			<td>Specifies a moving average.</td>
	 *		</tr>
	 *</table>
	 *
	 * @see #setType
	 */
	public
	short getType ()
	{
		return m_sType;
	}

	/**
	 * Checks if the y-axis intercept value is automatically calculated.
	 *
	 * @see #getIntercept
	 */
	public
	boolean isAutoIntercept ()
	{
		// NaN in m_dIntercept is the marker for an automatic intercept.
		return Double.isNaN(m_dIntercept);
	}

	/**
	 * Returns true if the text displayed for this trend line is an automatically 
 	 * generated name.
 	 *
 	 * @see #setName
 	 * @see #getName
	 */
	public
	boolean isAutoText ()
	{
		return autoText;
	}

	/**
	 * Gets whether or not this object still uses the automatic line format.
	 */
	public
	boolean isDefaultFormat ()
	{
		return m_line.isAuto();
	}

	/**
	 * Whether the equation is displayed with the trend line. 
	 *
	 * @see #setDisplayEquation
 	 * @see #setDisplayRSquared
	 */
	public
	boolean isDisplayEquation ()
	{
		return m_bDisplayEquation;
	}

	/**
	 * Whether the R squared correlation value is displayed with the 
	 * trend line. 
	 *
	 * @see #setDisplayEquation
 	 * @see #setDisplayRSquared
	 */
	public
	boolean isDisplayRSquared ()
	{
		return m_bDisplayRSquared;
	}

	/**
	 * Initializes a Legend buffer with the text to display in the legend.
	 */	
	public
	NumberFormatBuffer getLegendBuffer (
		NumberFormatBuffer buffer)
	{
		buffer.init(nameBuffer);
		return buffer;
	}

	/**
	 * Sets whether to display the equation with the trend line.
	 *
	 * @see #isDisplayEquation
 	 * @see #setDisplayRSquared
	 */
	public
	void setDisplayEquation (
		boolean displayEquation)
	{
		// Display flags only redraw, and the cached values stay valid.
		if (m_bDisplayEquation != displayEquation)
		{
			m_bDisplayEquation = displayEquation;
			update(false, false, false);
		}
	}

	/**
	 * Sets whether to display the R squared value with the trend line.
	 * 
	 * @see #isDisplayEquation
 	 * @see #setDisplayRSquared
	 */
	public
	void setDisplayRSquared (
		boolean displayRSquared)
	{
		if (m_bDisplayRSquared != displayRSquared)
		{
			m_bDisplayRSquared = displayRSquared;
			update(false, false, false);
		}
	}

	/**
	 * The number of units before the start of the trend line that will 
	 * be included in calculating the trend line plot values.
	 *
	 * @see #getForecastBackward
	 * @see #getForecastForward
	 */
	public
	void setForecastBackward (
		double forecast)
		throws CellException
	{
		if (!ChartLimits.checkTrendLineForecast(forecast))
			throwBadArgument();

		if (m_dForecastBackward != forecast)
		{
			m_dForecastBackward = forecast;
			update(true, true, false);
		}
	}

	/**
 	 * Sets the number of units after the end of the trend line that will 
 	 * be included in calculating the trend line plot values.
 	 *
 	 * @see #getForecastBackward
 	 * @see #getForecastForward
	 */
	public
	void setForecastForward (
		double forecast)
		throws CellException
	{
		if (!ChartLimits.checkTrendLineForecast(forecast))
			throwBadArgument();

		if (m_dForecastForward != forecast)
		{
			m_dForecastForward = forecast;
			update(true, true, false);
		}
	}

	/**
 	 * Sets the value of the trend line where the x axis is zero. When
 	 * autoIntercept is set, the intercept is calculated automatically.
 	 * When changed is set, the plot values are recomputed.
	 *
 	 * @see #isAutoIntercept
 	 * @see #getIntercept
	 */
	public
	void setIntercept (
		double yIntercept, 
		boolean autoIntercept, 
		boolean changed)
	{
		if (autoIntercept)
			yIntercept = Double.NaN;

		// NaN never equals NaN, so requesting automatic when already automatic still stores NaN
		// and triggers the update.
		if (m_dIntercept != yIntercept)
		{
			m_dIntercept = yIntercept;
			if (changed)
				update(false, true, false);
		}
	}

	/**
	 * Sets the polynomial order. 
	 * 
	 * @see #getOrder
	 */
	public
	void setOrder (
		int order)
		throws CellException
	{
		if (!ChartLimits.checkTrendLineOrder(order))
			throwBadArgument();

		if (m_iOrder != order)
		{
			m_iOrder = order;
			update(false, true, false);
		}
	}

	/**
	 * Sets the moving average period. The period must be at least 2
	 * and less than the number of data points.
	 *
 	 * @see #getPeriod
	 */
	public
	void setPeriod (
		int period)
		throws CellException
	{
		// The limit depends on the current data point count. With 5 points, the allowed periods
		// are 2 to 4.
		if (period < 2 || period >= series.getDataPointCount())
			throwBadArgument();

		if (m_iPeriod != period)
		{
			m_iPeriod = period;
			update(false, true, true);
		}
	}

	/**
	 * Sets the trend line name. When autoText is set, the name is
	 * generated from the type and the parent series; otherwise the
	 * given name is used.
	 *
	 * @see #isAutoText
	 */
	public
	void setName (
		String name, 
		boolean autoText, 
		boolean changed)
	{
		this.autoText = autoText;
		// With autoText set, the buffer keeps its old text until updateName runs, which happens
		// only when changed is set.
		if (!autoText)
			nameBuffer.init(name);
		if (changed)
			update(false, false, true);
	}

	/**
	 * Sets the type of the trend line.
	 * @param type One of:
	 * <table cols=2>
	 * <tr>
	 *		<tr align="center">
	 *			<td><b>Value</b></td>
	 *			<td><b>Purpose</b></td>
	 *		</tr>
	 *		<tr>
	 *			<td>-1</td>
	 *			<td>Plots values computed using linear regression.</td>
	 *		</tr>
	 *		<tr>
	 *			<td>0</td>
	 *			<td>Plots values computed using polynomial regression.</td>
	 *		</tr>
	 *		<tr>
	 *			<td>1</td>
	 *			<td>Plots values computed using exponential regression.</td>
	 *		</tr>
	 *		<tr>
	 *			<td>2</td>
	 *			<td>Plots values computed using logarithmic regression.</td>
	 *		</tr>
	 *		<tr>
	 *			<td>3</td>
	 *			<td>Plots values computed using power regression.</td>
	 *		</tr>
	 *		<tr>
	 *			<td>4</td>
	 *			<td>Specifies a moving average.</td>
	 *		</tr>
	 *</table>
	 *
	 * @see #getType
	 */
	public
	void setType (
		short type)
		throws CellException
	{
		if (!ChartLimits.checkTrendLineType(type))
			throwBadArgument();

		if (m_sType != type)
		{
			m_sType = type;
			// don't update name if manual
			update(false, true, true);
		}
	}

 	/**
 	 * Whether the trend line uses the multiple X values.
	 */
	public
	boolean usesMultipleXValues()
	{
		// Linear and moving average types return false here.
		switch (m_sType)
		{
		case 0:
		case 1:
		case 2:
		case 3:
			return true;
		default:
			return false;
		}
	}

	// internal for efficiency
	boolean isRegression()
	{
		return m_sType != 4;
	}

	// internal for efficiency
	boolean isPolynomial ()
	{
		return m_sType == 0;
	}

	void initLegend (LegendFormat legendItem)
	{
		m_legendItem.applyFormat(legendItem);
	}

	void initLegend ()
	{
		m_legendItem.refresh();
	}

	void resetLegend ()
	{
		m_legendItem.clear();
	}

	protected final ChartModel getChart ()
	{
		return (ChartModel) series.getChart();
	}

	final Matrix[] getWorkMatrices ()
	{
		return getChart().getTrendLineMatrices();
	}

	public final LegendLayout getAxisRange ()
	{
		return series.getAxisRange();
	}

	final Plot getAxisGroup ()
	{
		return series.getAxisGroup();
	}

	double getForecast(boolean forward)
	{
		// A moving average never extends beyond its data.
		if (isRegression())
			return (forward) ? m_dForecastForward : m_dForecastBackward;
		else
			return 0.0;
	}

	protected void exportFormat (ElementFormat type)
	{
		super.exportFormat(type);

		type.line.setAutoFormat(
			getAutoPaletteIndex(), 
			getAutoLineWidth()
		);
	}

	void resetToDefaults ()
	{
		m_line.resetTo(false);
		m_legendItem.reset();
		m_bDisplayRSquared = false;
		m_bDisplayEquation = false;

		// NaN sets the intercept to automatic.
		m_dIntercept = Double.NaN;
		m_dForecastForward = 0.0;
		m_dForecastBackward = 0.0;

		m_iPeriod = 2;
		m_iOrder = 2;
		m_sType = -1;

		autoText = true;
		markDirty();
		updateName();
	}

	public
	void init (Series parent)
	{
		m_line.init(parent.m_backDrop.m_line);
	}

	void notifySeries ()
	{
		update(false, false, false);
	}

	void update (
		boolean propogate, 
		boolean type, 
		boolean name)
	{
		// Only type changes mark the values dirty, so a setter that must refit needs to pass type
		// as true.
		if (type)
		{
			markDirty();
			series.invalidateTrendLines();
		}

		if (name)
			updateName();

		series.notifyChanged(propogate);
	}

	void markDirty ()
	{
		dirty = true;
	}

	void F ()
	{
		m_legendItem.refreshText();
	}

	void refresh ()
	{
		updateName();
		markDirty();
	}

	void updateName()
	{
		if (autoText)
		{
			int id;
			String arg1;
			ChartModel chart = getChart();
			arg1 = series.getName();
			// The moving average name includes the period, so a period change must regenerate the
			// name.
			if (m_sType == 4)
				arg1 = chart.formatString(
					1073741860, 
					String.valueOf(m_iPeriod), 
					arg1
				);
			else
			{
				switch (m_sType)
				{
				case -1:
					id = 1073741855;
					break;
				case 0:
					id = 1073741856;
					break;
				case 1:
					id = 1073741857;
					break;
				case 2:
					id = 1073741858;
					break;
				case 3:
					id = 1073741859;
					break;
				default:
					id = 0;
					break;
				}

				arg1 = chart.formatStringWithId(
					1073741830, id, arg1
				);
			}	
			nameBuffer.init(arg1);
		}
	}

	public
	PlotValues getPlotValues (
		int maxDegree)
	{
		// Results are cached until markDirty. Fewer than 2 trend line points clear the plot
		// values.
		if (dirty)
		{
			if (m_sType == 4)
				computeMovingAverage();
			else
			{
				Array values = series.getTrendLineDataPoints();
				if (values.getSize() > 1)
				{
					switch (m_sType)
					{
					case -1:
						computeLinear(values);
						break;
					case 0:
						computePolynomial(values, maxDegree);
						break;
					case 1:
						computeExponential(values, maxDegree);
						break;
					case 2:
						computeLogarithmic(values, maxDegree);
						break;
					case 3:
						computePower(values, maxDegree);
						break;
					default:
						break;
					}
				}
				else
					plotValues = null;
			}
			dirty = false;
		}
		return plotValues;
	}

	private 
	Array getDataPoints ()
	{
		Axis axis = getAxisGroup().getXAxisImpl(0);
		
		// if the x values aren't in order, then sort them.
		if (getChart().usesScaleType() && 
			(axis.isTimeScale() || axis.isValueScale()))
		{
			Array dataPoints = getChart().getTempArray();
			int size = series.getDataPointCount();
			dataPoints.setSize(size, false);
			for (int i = 0; i < size; i++)
				dataPoints.setObject(i,
					series.getDataPointImpl(i)
				);
			dataPoints.sort();
			return dataPoints;
		}
		else
			return series.getDataPointArray();
	}

	private
	void computeMovingAverage ()
	{
 		Array allDataPoints = getDataPoints();
		int size = allDataPoints.getSize();

 		// Computes the simple moving average (SMA) using a 
 		// sliding window: the running total of the last
 		// m_iPeriod defined values is kept, adding the newest
 		// value and removing the one that leaves the window.

		int window = m_iPeriod-1;
		// With 10 points and period 3, window is 2 and 8 averages result. At least 2 averages are
		// needed to draw a line.
		int dataSize = size - window;

 		if (dataSize > 1)
		{
			Plot axisGroup = getAxisGroup();
			AxisScale scale = axisGroup.getXAxisImpl(0).m_scale;

			Matrix[] matrices = getWorkMatrices();
			Matrix dstMatrix = matrices[0];
			Matrix xValues = matrices[1];
			Matrix srcMatrix = matrices[2];

			dstMatrix.setSize(dataSize,1);
			xValues.setSize(dataSize,1);		
			srcMatrix.setSize(size,1);		

			int count = 0;
			double total = 0.0;
			boolean containsNonDefined = false;
			boolean validXValue = axisGroup.getXAxisImpl(0).isValueScale();
	
			for (int i = 0, j=0; i < size; i++)
			{
				DataPoint dp = (DataPoint) allDataPoints.getObject(i);
				double plotValue = dp.getYValue();
                double val = Double.NaN;
				// Points excluded from the trend line are stored as NaN so that removing them from
				// the window later does not change the total.
				if (dp.useForTrendLine())
				{
					count++;
					total += plotValue;
					val = plotValue;
				}

				// shift the value
				srcMatrix.getValue(i, 0).setValue(val);
				if ( i >= window )
				{
					// shift the average
					if (count > 0)
						val = total / count;
					else
					{		
						val = Double.NaN;
						// The window has no defined values, so fillPlotValues keeps only the
						// defined points.
						containsNonDefined = true;
					}

					double plotIndex;
					// Each average is placed at the x of the newest point in its window.
					if (validXValue)
						plotIndex = dp.getXValue();
					else 
						plotIndex = scale.getCategoryPosition(dp.getIndex());

 					dstMatrix.getValue(j, 0).setValue(val);
					xValues.getValue(j, 0).setValue(plotIndex);

					// remove the shifted out value
					val = srcMatrix.getValue(j++, 0).getNumber();
					if (!Double.isNaN(val))
					{
						--count;
						total -= val;
					}
				}
			}

			fillPlotValues(
				dstMatrix, 
				xValues, 
				containsNonDefined
			);
		}
		else
			plotValues = null;		
	}	

	private
	void computeLinear (
		Array values)
	{
		Matrix[] matrices = getWorkMatrices();
		fillDataMatrix(values, 
			matrices[0], 
			matrices[1], true
		);
		applyIntercept(matrices, true, true);
		Array allDataPoints = getDataPoints();
		fillPredictors(allDataPoints, 
			matrices[2], 
			values.getSize(), 1, false, 
			false, true
		);
		if (predictValues(matrices, 4, false))
		{
			applyIntercept(matrices, false, true);	
			fillPredictors(allDataPoints,
				matrices[1], 
				values.getSize(), 1, false, 
				true, true
			);
			fillPlotValues(matrices[0], 
				matrices[1], 
				false
			);
		}
		else
			plotValues = null;
	}

	private
	void computePolynomial (
		Array values, 
		int maxDegree)
	{
		Matrix[] matrices = getWorkMatrices();
		fillDataMatrix(values, 
			matrices[0], 
			matrices[1], false
		);
		applyIntercept(matrices, true, true);
		Array allDataPoints = getDataPoints();	
		fillPredictors(allDataPoints,
			matrices[2], 
			values.getSize(), 
			maxDegree, false, false, false
		);
		if (predictValues(matrices, 4, false))
		{
			applyIntercept(matrices, false, true);		
			fillPredictors(allDataPoints,
				matrices[1], values.getSize(), 
				maxDegree, false, true, false
			);
			fillPlotValues(matrices[0], 
				matrices[1], false
			);
		}
		else
			plotValues = null;
	}

	private
	void computeExponential (
		Array values, 
		int maxDegree)
	{
		Matrix[] matrices = getWorkMatrices();
		fillDataMatrix(values, 
			matrices[0], 
			matrices[1], true
		);		
		applyIntercept(matrices, true, false);
		Array allDataPoints = getDataPoints();
		fillPredictors(allDataPoints,
			matrices[2], 
			values.getSize(), 
			maxDegree, false, false, true
		);
		if (predictValues(matrices, 4, true))
		{
			applyIntercept(matrices, false, false);
			fillPredictors(allDataPoints,
				matrices[1], 
				values.getSize(), 
				maxDegree, false, true, true
			);
			fillPlotValues(matrices[0], 
				matrices[1], false
			);
		}
		else
			plotValues = null;
	}

	private
	void computeLogarithmic (
		Array values, int maxDegree)
	{
		Matrix[] matrices = getWorkMatrices();
		fillDataMatrix(values, 
			matrices[0], 
			matrices[1], true
		);
		logTransform(matrices[1]);		
		Array allDataPoints = getDataPoints();
		fillPredictors(allDataPoints,
			matrices[2], 
			values.getSize(), 
			maxDegree, true, false, true
		);

		logTransform(matrices[2]);	

		if (predictValues(matrices, 3, false))
		{
			fillPredictors(allDataPoints,
				matrices[1], 
				values.getSize(), 
				maxDegree, false, true, true
			);
			fillPlotValues(matrices[0], 
				matrices[1], false
			);	
		}
		else
			plotValues = null;
	}

	private
	void computePower (
		Array values, 
		int maxDegree)
	{
		Matrix[] matrices = getWorkMatrices();
		fillDataMatrix(values, 
			matrices[0], 
			matrices[1], true
		);
		logTransform(matrices[1]);		
		Array allDataPoints = getDataPoints();
		fillPredictors(allDataPoints,
			matrices[2], 
			values.getSize(), 
			maxDegree, true, false, true
		);
		logTransform(matrices[2]);
		if (predictValues(matrices, 3, true))
		{
			fillPredictors(allDataPoints,
				matrices[1], 
				values.getSize(), 
				maxDegree, false, true, true
			);
			fillPlotValues(matrices[0], 
				matrices[1], false
			);	
		}
		else
			plotValues = null;
	}

	private
	void fillPlotValues (
		Matrix yMatrix, 
		Matrix xMatrix, 
		boolean containsNonDefined)
	{
		if (plotValues == null)
			plotValues = new PlotValues(2);

		int rows = yMatrix.getRowCount();

		// Undefined averages are dropped rather than drawn. On the dense path, a NaN x or y is
		// plotted at 0.
		if (containsNonDefined)
		{
			plotValues.setSize(0, true, false);
			for (int i=0; i < rows; i++)
			{
				double index = xMatrix.getValue(i,0).getNumber();
 				double val = yMatrix.getValue(i,0).getNumber();
				if (!Double.isNaN(val))
					plotValues.add(index, val);
			}
		}
		else
		{
			plotValues.setSize(rows, true, true);
			for (int i=0; i < rows; i++)
			{
				PlotValue value = plotValues.getValue(i);
				double index = xMatrix.getValue(i,0).getNumber();
				if (Double.isNaN(index))
					index = 0.0;
 				double val = yMatrix.getValue(i,0).getNumber();
				if (Double.isNaN(val))
					val = 0.0;
				value.setXValue(index);
				value.setYValue(val);
			}
		}
	}

 	// Compute predictors: all the variables are raised
 	// to the desired degree from 1 .. m_iOrder	
	private
	void fillPredictors (
		Array allDataPoints, 
		Matrix dstMatrix, 
		int dataSize, 
		int maxDegree, 
		boolean logX, 
		boolean forPlot, 
		boolean byDate)
	{
		// compute the range
		Plot axisGroup = getAxisGroup();
		AxisScale scale = axisGroup.getXAxisImpl(0).m_scale;
		Axis axis = axisGroup.getXAxisImpl(0);
		boolean validXValue = axis.isValueScale();
		boolean isTimeScale = axis.isTimeScale();
		int maxRows = series.getDataPointCount();

		// use the minimum and maximum x values when a value scale is used
		double from, to;
		// minX and maxX come from the last fillDataMatrix call, so fillDataMatrix must run before
		// fillPredictors.
		if (validXValue)
		{
			from = minX;
			to = maxX;
		}
		else if (forPlot)
		{
			if (isTimeScale)
			{
				// allDataPoints is sorted on scaled axes, so its first and last entries are the
				// range ends.
				DataPoint dp = (DataPoint) allDataPoints.getObject(0);
				from = scale.getCategoryPosition(dp.getIndex());
				dp = (DataPoint) allDataPoints.getObject(
					allDataPoints.getSize()-1
				);
				to = scale.getCategoryPosition(dp.getIndex());
			}
			else
			{
				from = 0;
				to = maxRows - 1;
			}
		}
		else if (byDate && isTimeScale)
		{
			DataPoint dp = (DataPoint) allDataPoints.getObject(0);
			from = scale.getCategoryValue(dp.getIndex());
			dp = (DataPoint) allDataPoints.getObject(
				allDataPoints.getSize()-1
			);
			to = scale.getCategoryValue(dp.getIndex());
		}
		else
		{
			// A 1-based range matches the getIndex()+1 x values from fillDataMatrix.
			from = 1;
			to = maxRows;
		}

		int rows = maxRows;
		if (isRegression())
		{
			if (m_dForecastBackward != 0.0)
			{
				double fs = Math.min(
					scale.getMaxForecastBackward(), 
					m_dForecastBackward
				);
				// The row count is truncated to whole units, but the range ends move by the full
				// forecast. For example, 10 points with a forward forecast of 1.5 give 11 rows and
				// to + 1.5.
				rows = (int) (rows + fs);
				from -= fs; 
			}
	
			if (m_dForecastForward != 0.0)
			{
				double fs = Math.min(
					scale.getMaxForecastForward(), 
					m_dForecastForward
				);
				rows = (int) (rows + fs);
				to += fs;
			}

		 	// if start is zero for the logarithmic or power 
			// type, use 0.5 for the start of the range 
			// because ln(0) is undefined.
			if (logX && (from <= 0.0) && 
				(m_dForecastBackward != 0.0) &&
				scale.getType() == 2)
				from = 0.5;
		}

		// scale the rows to the number of intermediate 
		// values plus the maximum bound on the range
		rows = ((rows-1) * maxDegree)+1;

		int cols = 1;
		if (isPolynomial())
			cols = ClampUtil.solver.min(m_iOrder, dataSize-1);

		dstMatrix.setSize(rows, cols);

		double interval = (to - from) / (rows - 1);

		for (int i = 0; i < rows; i++)
		{
			double degreeVal = from + (i * interval);
			for (int j = 0; j < cols; j++)
				dstMatrix.getValue(i, j).
					setValue(Math.pow(degreeVal, j + 1));
		}
	}

	// Load the data matrix:
	// Y = y values, X = x values
	private 
	void fillDataMatrix (
		Array dataPoints, 
		Matrix yMatrix, Matrix xMatrix, 
		boolean useTimeScale)
	{
		Plot axisGroup = getAxisGroup();
		AxisScale scale = axisGroup.getXAxisImpl(0).m_scale;
		Axis axis = axisGroup.getXAxisImpl(0);
		boolean validXValue = axis.isValueScale();
		boolean isTimeScale = axis.isTimeScale();
		int rows = dataPoints.getSize(), cols;
		if (isPolynomial())
			cols = ClampUtil.solver.min(m_iOrder, rows-1);
		else
			cols = 1;
		yMatrix.setSize(rows,1);		
		xMatrix.setSize(rows, cols);		

		minX = Double.POSITIVE_INFINITY;
		maxX = Double.NEGATIVE_INFINITY;

		for (int i = 0; i < rows; i++)
		{
			// data points should be ordered by index
			DataPoint dp = (DataPoint) dataPoints.getObject(i);

			// fill matrix Y
			double plotValue = dp.getYValue();
			yMatrix.getValue(i, 0).setValue(plotValue);

			double plotIndex;
			if (validXValue)
				plotIndex = dp.getXValue();
			else if (useTimeScale && isTimeScale)
				plotIndex = scale.getCategoryValue(dp.getIndex());
			else
				plotIndex = dp.getIndex() + 1;

			// fill matrix X
			for (int j = 0; j < cols; j++)
				xMatrix.getValue(i, j).
					setValue(Math.pow(plotIndex, j + 1));

			minX = Math.min(minX, plotIndex);
			maxX = Math.max(maxX, plotIndex); 
		}
	}

	private void applyIntercept(
		Matrix[] matrices, boolean sourceToDst, boolean zeroMustBeDefined)
	{
		boolean autoIntercept = isAutoIntercept();
		// For the multiplicative (exponential) form, an intercept of zero or below cannot scale
		// the values, so it falls back to an automatic fit.
		if (!zeroMustBeDefined && (m_dIntercept <= 0.0))
			autoIntercept = true;

		if (sourceToDst)
		{
			// The flag is stored in matrices[3] for predictValues, which reads any nonzero value
			// as "fit a constant".
			Matrix flagMatrix = matrices[3];
			flagMatrix.setSize(1,1);
			flagMatrix.getValue(0,0).setValue(autoIntercept);
		}

		if (!autoIntercept && (m_dIntercept != 0.0))
		{
			Matrix matrix = matrices[0];
			int rows = matrix.getRowCount();

			for (int i = 0; i < rows; i++)
			{		
				CellValue value = matrix.getValue(i,0);
				double yValue = value.getNumber();
				// Additive forms subtract the fixed intercept before the fit and add it back to
				// the predictions. With intercept 2, y = 10 is fitted as 8 and a prediction of 8
				// is plotted as 10. The exponential form divides and multiplies instead.
				if (zeroMustBeDefined)
				{
					if (sourceToDst)
						value.setValue(yValue - m_dIntercept);
					else
						value.setValue(yValue + m_dIntercept);
				}
				else
				{
					if (sourceToDst)
						value.setValue(yValue / m_dIntercept);
					else
						value.setValue(yValue * m_dIntercept);
				}
			}
		}
	}	

	private void logTransform(Matrix matrix)
	{
		int rows = matrix.getRowCount();
		for (int i = 0; i < rows; i++)
		{	
			CellValue val = matrix.getValue(i,0);
			val.setValue(Math.log(val.getNumber()));
		}
	}

	private boolean predictValues(
		Matrix[] matrices, int precision, boolean flipIntercept)
	{
		Matrix ymatrix = matrices[0];
		Matrix xmatrix = matrices[1];
		Matrix predmatrix = matrices[2];
		Matrix flagmatrix = matrices[3];

		boolean autoIntercept;
		// Callers that pass a precision other than 4 (logarithmic and power) always fit a constant
		// term. Precision 4 reads the flag that applyIntercept stored in matrices[3], so
		// applyIntercept(…, true, …) must run before this.
		if (precision != 4)
			autoIntercept = true;
		else
			autoIntercept = flagmatrix.getValue(0,0).m_nNumber != 0.0;

		if (!solveLeastSquares(matrices, autoIntercept, flipIntercept))
			return false; 

		// rotate the matrices
		Matrix tempmatrix = ymatrix;
		ymatrix = xmatrix;
		xmatrix = tempmatrix;
		matrices[0] = ymatrix;
		matrices[1] = xmatrix;

		int predrows = predmatrix.getRowCount();
		ymatrix.setSize(predrows, 1);
		CellValue[] data = xmatrix.getRow(0);

		int cols = xmatrix.getColCount();
		int last = cols-1;

		for (int i = 0; i < predrows; i++)
		{
			double val = 0.0;
			if (flipIntercept)
			{
				// The flip intercept is used by the exponential 
				// and power formula, whose coefficients were fitted
				// on ln(y) and raised back with exp, so the terms
				// are multiplied instead of added.
				double constVal = 1.0;
				for (int j = 0; j < last; j++)
				{
					// Coefficient data[last-j-1] pairs with predictor column j (x raised to j+1)
					// because solveLeastSquares reversed all but the constant. With three columns
					// [a2, a1, c], column 0 (x) takes a1 and column 1 (x²) takes a2.
					constVal *= Math.pow(data[last-j-1].m_nNumber, 
						predmatrix.getValue(i, j).m_nNumber
					);
				}
				// Exponential and power fits give y = c · Π bj^(xj), so the terms are multiplied.
				// For example, c = 2, b = 3 and x = 2 give 18.
				val = constVal * data[last].m_nNumber;
			}
			else
			{
				for (int j = 0; j < last; j++)
				{
					val += data[last-j-1].m_nNumber * 
					predmatrix.getValue(i, j).m_nNumber;
				}
			
				val += data[last].m_nNumber;
			}	
			ymatrix.getValue(i,0).setValue(val);
		}
		return true;
	}

 	// Solves the least squares fit of the y values in matrices[0]
 	// against the predictor columns in matrices[1] (x, x^2, ...,
 	// plus an optional constant column of 1's) using a singular
 	// value decomposition. The coefficients are left in row 0 of
 	// matrices[0].
	private 
	boolean solveLeastSquares (
		Matrix[] matrices, 
		boolean hasConstant, 
		boolean hasLn)
	{

		Matrix data = matrices[0];

		int rows = data.getRowCount();
		int obs = rows;
		int cols = data.getColCount();

		// Row 0 is reshaped to hold the observations, and row 2 keeps a copy of them.
		data.setSize(3, cols * rows);

		// lay the y values out along row 0
		CellValue[] rrow = data.getRow(0);
		for (int i=0; i<rows; i++)
			rrow[i*cols].copy(data.getValue(i, 0));

		// copy row 0 into row 2
		CellValue[] w1row = data.m_rows[0];
		CellValue[] w2row = data.m_rows[2];
	
		for (int i=cols*rows; --i>=0;)
			w2row[i].copy(w1row[i]);
 				
		Matrix matrix = matrices[1];

		// resize the matrix to fit the new row
		int r = obs * cols;

		cols = matrix.getColCount();
		rows = matrix.getRowCount();	

		// adjust for the constant row if necessary
		if (hasConstant)
		{
			matrix.setSize(r, cols+1);
			for (int i=r; --i>=0;)
				matrix.getValue(i, cols).setValue(1);
			cols += 1;		
		}

		int padding = (r+cols)+2;

		matrix.setSize(r+padding, cols);
		matrix.setSize(r, cols);

		// keep a copy of the predictor rows after the padding
		for (int i=0; i<r; i++)
		{
			CellValue value = data.getValue(2,i);
			if (hasLn)
			{
				double val = value.m_nNumber;

				// do not support 0
				if(val <= 0.0)
					return false; 
				val = Math.log(value.m_nNumber);
				value.m_nNumber = val;
			}

			CellValue[] w0row = matrix.getRow(i);
			CellValue[] w3row = matrix.getRow(i+padding);
			for (int j=0; j<cols; j++)
			{
				w3row[j].copy(w0row[j]);
			}
		}

		if (ClampUtil.solver.svd(matrix) != 0)
			return false;

		CellValue[] brow = matrix.getRow(r);

		// compute the maximum for the multiply
		double max = 0;
		for (int i=0; i<cols; i++)
		{
			double val = Math.abs(brow[i].m_nNumber);
			if (val > max)
				max = val;
		}

		// check for truncation
		max *= 1E-12;
		for (int i=0; i<cols; i++)
		{
			if (Math.abs(brow[i].m_nNumber) < max)
				brow[i].m_nNumber = 0;
		}

		ClampUtil.solver.svbksub(matrix, data);

		// if no constant column was added, make room 
		// for the constant term
		if (!hasConstant)
			cols++;

		// remove the 3rd row from the matrix	
		data.setSize(1, cols);
	
		// without a constant column the constant term is zero
		if (!hasConstant)
			data.getValue(0, cols-1).setValue(0);

		// reverse the coefficient order of all but the last 
		// element in data[0] 
		rrow = data.getRow(0);
		// The loop stops at cols-2 so the constant stays last. [a1, a2, c] becomes [a2, a1, c].
		for (int i = 0, j = cols - 2; i < j; i++, j--)
		{
			CellValue temp = rrow[j];
			rrow[j] = rrow[i];
			rrow[i] = temp;
		}

		// when the y values were log transformed, the 
		// coefficients are raised back with the exponential.
		if (hasLn)
		{
			// The constant is raised with exp too, which turns ln(c) back into c.
			for (int i=0; i<cols; i++)
			{
				CellValue cv = data.getValue(0, i);
				cv.m_nNumber = Math.exp(cv.m_nNumber);
			}
		}

		return true;
	}
}
