/*
 * Wraps a ChartModel in a locked accessor layer. Most public methods take the model's lock, look
 * up one chart element, read or write one of its properties, and release the lock. Elements are
 * found in two ways: by type and index (axes, series, data points, legend, plot, title), or
 * through the current selection of the view's SelectionInfo. Where a lookup can throw
 * CellException, the lock is released in a finally. The three-argument constructor wires a view,
 * an edit controller and the ViewSource host, which defines how deletion, shape views and drawings
 * behave for this chart.
 */
package chart;

import app.chart.ChartView;
import app.chart.DataPoint;
import app.chart.ElementFormat;
import app.chart.Plot;
import app.chart.PlotGroup;
import app.chart.SelectionInfo;
import app.chart.Series;
import app.chart.TextLabel;
import com.mirafen.CellException;
import com.mirafen.drawing.ClientView;
import com.mirafen.drawing.DrawingGroup;
import com.mirafen.drawing.DrawingView;
import com.mirafen.drawing.ShapeDrawingModel;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.drawing.ShapeView;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.TextExtent;
import com.mirafen.util.Array;
import com.mirafen.util.BadArgumentException;
import com.mirafen.util.Errors;
import com.mirafen.util.CellGroup;
import com.mirafen.mvc.ViewBase;

public class ChartApi implements BasePivotReader {
	/**
	 * The model that all accessors read and write. It is set once by createModel, either adopted
	 * from the caller or built fresh. Its lock guards every locked accessor.
	 */
	private ChartModel model;


	/**
	 * Stays null after the two-argument constructor until getChartView creates a view without an
	 * application. Selection-based methods reach the current selection through this view.
	 */
	private ChartView view;

	/**
	 * Builds or adopts only the model. No view or controller exists until getChartView or
	 * setChartView supplies one.
	 */
	public ChartApi(ChartModel model, CellGroup owner) {
		createModel(model, owner);
	}

	public ChartApi(ChartModel model, CellGroup owner, ViewBase app) {
		// Must run first: the view below is built over this.model, which is a new model when the
		// model argument is null.
		createModel(model, owner);
		view = new ChartView(this.model, app);
		// ViewSource is an inner class that reads this.model, so the model must already be in
		// place when the view starts using its host.
		view.setViewSource(new ViewSource());

		ChartEditController controller = new ChartEditController(view);

		// The controller is fully set up before it is attached to the view and before the view and
		// controller are handed to the application.
		controller.setControllerSource(new NullDropTargetPicker());

		view.setController(controller);
		// The application receives the view only after its host and controller are both set.
		app.init(view, controller);
	}

	/**
	 * Accessors that take type and axisType resolve the axis through model.getAxisAPI. A lookup
	 * failure throws CellException, and the finally still releases the lock.
	 */
	public ElementFormat getAxisFormat(short type, int axisType) throws CellException {
		getLock();
		try {
			ElementFormat ret = getAxisHost(type, axisType).getFormat();
			return ret;
		} finally {
			releaseLock();
		}
	}

	public void setAxisScaleMajorUnitAndInterval(short type, int axisType, short unit, int interval) throws CellException {
		getLock();
		try {
			getAxisScale(type, axisType).setMajorUnitAndInterval(unit, interval);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Only a ValueScale takes a display unit. On any other scale kind the call changes nothing and
	 * returns normally.
	 */
	public void setValueScaleDisplayUnit(short type, int axisType, short valueScaleDisplayUnit, short displayLogarithmicScale) throws CellException {
		getLock();
		try {
			AxisScale scale = getAxisScale(type, axisType);

			if (scale instanceof ValueScale) {
				ValueScale valueScale = (ValueScale) scale;
				valueScale.setValueScaleDisplayUnit(valueScaleDisplayUnit, displayLogarithmicScale);
			}
		} finally {
			releaseLock();
		}
	}

	public void setAxisScaleMinorUnitAndInterval(short type, int axisType, short unit, int interval) throws CellException {
		getLock();
		try {
			getAxisScale(type, axisType).setMinorUnitAndInterval(unit, interval);
		} finally {
			releaseLock();
		}
	}

	/**
	 * The overloads without type and axisType act on the axis selected in the view. They throw the
	 * invalid-selection error when the selection is not of type 5.
	 */
	public int getAxisLengthRatio() throws CellException {
		getLock();
		try {
			int ret = getSelectedAxis().getLengthRatio();
			return ret;
		} finally {
			releaseLock();
		}
	}

	public int getAxisLengthRatio(short type, int axisType) throws CellException {
		getLock();
		try {
			int ret = getAxisHost(type, axisType).getLengthRatio();
			return ret;
		} finally {
			releaseLock();
		}
	}

	public double getAxisScaleMajorUnit(short type, int axisType) throws CellException {
		getLock();
		try {
			double ret = getAxisScale(type, axisType).getMajorUnit();
			return ret;
		} finally {
			releaseLock();
		}
	}

	public double getAxisScaleMinorUnit(short type, int axisType) throws CellException {
		getLock();
		try {
			double ret = getAxisScale(type, axisType).getMinorUnit();
			return ret;
		} finally {
			releaseLock();
		}
	}

	public short getAxisScaleType() throws CellException {
		getLock();
		try {
			short ret = getSelectedAxisScale().getType();
			return ret;
		} finally {
			releaseLock();
		}
	}

	public short getAxisScaleType(short type, int axisType) throws CellException {
		getLock();
		try {
			short ret = getAxisScale(type, axisType).getType();
			return ret;
		} finally {
			releaseLock();
		}
	}

	public ElementFormat getAxisTitleFormat(short type, int axisType) throws CellException {
		getLock();
		try {
			ElementFormat ret = getAxisTitle(type, axisType).getFormat();
			return ret;
		} finally {
			releaseLock();
		}
	}

	public int getBarGapRatio() {
		getLock();
		int ret = getPlotGroup().getBarGapRatio();
		releaseLock();
		return ret;
	}

	public ElementFormat getChartFormat() {
		getLock();
		ElementFormat ret = model.getFormat();
		releaseLock();
		return ret;
	}

	public ElementFormat getChartTitleFormat() {
		getLock();
		ElementFormat ret = getChartTitle().getFormat();
		releaseLock();
		return ret;
	}

	public short getChartType() {
		getLock();
		short ret = model.getChartType();
		releaseLock();
		return ret;
	}

	/**
	 * Creates a view with no application on first use, so selection lookups have a view even after
	 * the two-argument constructor. Takes no lock.
	 */
	public ChartView getChartView() {
		if (view == null) {
			view = new ChartView(model, null);
		}
		return view;
	}

	/**
	 * Here type is passed on as the series index. The format is that of the series' data label,
	 * not of the series.
	 */
	public ElementFormat getDataLabelFormat(int type) throws CellException {
		getLock();
		try {
			ElementFormat ret = getDataLabelOwner(type).getFormat();
			return ret;
		} finally {
			releaseLock();
		}
	}

	public ElementFormat getDataLabelFormat(int type, int idx) throws CellException {
		getLock();
		try {
			ElementFormat ret = getDataPointOwner(type, idx).getFormat();
			return ret;
		} finally {
			releaseLock();
		}
	}

	/**
	 * Reads through getStyle, while setDataLabelText writes through createStyle.
	 */
	public String getDataLabelText(int type, int idx) throws CellException {
		getLock();
		try {
			String ret = getDataPointOwner(type, idx).getStyle().getText();
			return ret;
		} finally {
			releaseLock();
		}
	}

	public int getDataPointCount(int idx) throws CellException {

		getLock();
		try {
			int ret = getSeries(idx).getDataPointCount();
			return ret;
		} finally {
			releaseLock();
		}
	}

	public int getDataPointExplosion(int type, int dataPointIndex) throws CellException {
		getLock();
		try {
			int ret = getDataPoint(type, dataPointIndex).getExplosion();
			return ret;
		} finally {
			releaseLock();
		}
	}

	public ElementFormat getDataPointFormat(int type, int idx) throws CellException {
		getLock();
		try {
			ElementFormat ret = getDataPoint(type, idx).getFormat();
			return ret;
		} finally {
			releaseLock();
		}
	}

	public ChartHolder getModelSource() {
		getLock();
		ChartHolder ret = model.getModelSource();
		releaseLock();
		return ret;
	}

	/**
	 * The drawing comes from the view, which getChartView creates on demand if needed.
	 */
	public com.mirafen.ss.DrawingAPI getDrawing() {
		getLock();
		com.mirafen.ss.DrawingAPI ret = getChartView().getDrawingModel();
		releaseLock();
		return ret;
	}

	/**
	 * Reads only the first stock plot group. With no stock plot group it returns a new format from
	 * the model instead of failing.
	 */
	public ElementFormat getDropLinesFormat() {
		getLock();
		PlotGroup spg = getPlotGroup().getFirstStockPlotGroup();
		ElementFormat ret = spg == null ? model.createFormat() : spg.getStockDropLines().getFormat();
		releaseLock();
		return ret;
	}

	/**
	 * The lock belongs to the model, so every ChartApi over the same model shares it. Each getLock
	 * must be paired with one releaseLock.
	 */
	public void getLock() {
		model.getLock();
	}

	public ElementFormat getLegendFormat() {
		getLock();
		ElementFormat ret = getLegendLayout().getFormat();
		releaseLock();
		return ret;
	}

	public short getLegendPlacement() {
		getLock();
		short ret = getLegendLayout().getPlacement();
		releaseLock();
		return ret;
	}

	public ElementFormat getMajorGridFormat(short type, int axisType) throws CellException {
		getLock();
		try {
			ElementFormat ret = getAxisHost(type, axisType).getMajorGrid().getFormat();
			return ret;
		} finally {
			releaseLock();
		}
	}

	public ElementFormat getMinorGridFormat(short type, int axisType) throws CellException {
		getLock();
		try {
			ElementFormat ret = getAxisHost(type, axisType).getMinorGrid().getFormat();
			return ret;
		} finally {
			releaseLock();
		}
	}

	public short getPlotEmptyValuesType() {
		getLock();
		short ret = getPlotGroup().getEmptyValuesType();
		releaseLock();
		return ret;
	}

	public ElementFormat getPlotFormat() {
		getLock();
		ElementFormat ret = getPlotGroup().getFormat();
		releaseLock();
		return ret;
	}

	public int getSeriesCount() {
		getLock();
		int ret = getPlotGroup().getSeriesCount();
		releaseLock();
		return ret;
	}

	public int getExplosion() {
		getLock();
		int ret = getPlotGroup().getExplosion();
		releaseLock();
		return ret;
	}

	public ElementFormat getSeriesFormat(int idx) throws CellException {
		getLock();
		try {
			ElementFormat ret = getSeries(idx).getFormat();
			return ret;
		} finally {
			releaseLock();
		}
	}

	/**
	 * Tries three selections in turn: a series (type 9), then a data point (type 11), then a
	 * series owner (type 12 or 10). Each success releases the lock before returning. Only the last
	 * attempt's failure propagates, and its finally releases the lock. For example, with a data
	 * point selected, getSelectedSeries throws, the first catch succeeds, and the data point's
	 * series type is returned.
	 */
	public short getSeriesType() throws CellException {
		getLock();
		try {
			short ret = getSelectedSeries().getType();
			releaseLock();
			return ret;
		} catch (CellException e) {
			try {
				short ret = getSelectedDataPoint().getSeriesType();
				releaseLock();
				return ret;
			} catch (CellException e2) {
				short ret;
				try {
					ret = getSelectedOwner().getSeriesType();
				} finally {
					releaseLock();
				}
				return ret;
			}
		}
	}

	public short getSeriesType(int idx) throws CellException {
		getLock();
		try {
			short ret = getSeries(idx).getType();
			return ret;
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns the number of Y axes.
	 */
	public int getYAxisCount() {
		getLock();
		int ret = getPlotGroup().getYAxisCount();
		releaseLock();
		return ret;
	}

	public boolean hasDrawing() {
		getLock();
		boolean ret = model.hasDrawing();
		releaseLock();
		return ret;
	}

	public boolean do3Dimensional() {
		getLock();
		boolean ret = getPlotGroup().do3Dimensional();
		releaseLock();
		return ret;
	}

	public boolean is3Dimensional() {
		getLock();
		boolean ret = getPlotGroup().is3Dimensional();
		releaseLock();
		return ret;
	}

	/**
	 * Returns if antialiasing is enabled for drawing the chart.
	 * 
	 * @return true if chart is antialiased, false otherwise
	 */
	public boolean isAntialiasing() {
		getLock();
		boolean ret = model.isAntialiasing();
		releaseLock();
		return ret;
	}

	/**
	 * Here the second parameter is named index, but it is passed as axisType exactly as in the
	 * other axis accessors.
	 */
	public boolean isAxisScaleAutoMajorUnit(short type, int index) throws CellException {
		getLock();
		try {
			boolean ret = getAxisScale(type, index).isAutoMajorUnit();
			return ret;
		} finally {
			releaseLock();
		}
	}

	public boolean isAxisScaleAutoMinorUnit(short type, int index) throws CellException {
		getLock();
		try {
			boolean ret = getAxisScale(type, index).isAutoMinorUnit();
			return ret;
		} finally {
			releaseLock();
		}
	}

	public boolean isAxisVisible() throws CellException {
		getLock();
		try {
			boolean ret = getSelectedAxis().isVisible();
			return ret;
		} finally {
			releaseLock();
		}
	}

	public boolean isAxisVisible(short type, int axisType) throws CellException {
		getLock();
		try {
			boolean ret = getAxisHost(type, axisType).isVisible();
			return ret;
		} finally {
			releaseLock();
		}
	}

	/**
	 * Returns false when the chart has no stock plot group. Otherwise it reads only the first one.
	 */
	public boolean isDropLinesVisible() {
		getLock();
		PlotGroup spg = getPlotGroup().getFirstStockPlotGroup();
		boolean ret = spg == null ? false : spg.getStockDropLines().isVisible();
		releaseLock();
		return ret;
	}

	public boolean isLegendVisible() {
		getLock();
		boolean ret = getLegendLayout().isVisible();
		releaseLock();
		return ret;
	}

	public boolean isAxisScaleLogarithmic(short type, int axisType) throws CellException {
		getLock();
		try {
			boolean ret = getAxisScale(type, axisType).isLogarithmic();
			return ret;
		} finally {
			releaseLock();
		}
	}

	public boolean isMajorGridVisible() throws CellException {
		getLock();
		try {
			boolean ret = getSelectedAxis().getMajorGrid().isVisible();
			return ret;
		} finally {
			releaseLock();
		}
	}

	public boolean isMajorGridVisible(short type, int axisType) throws CellException {
		getLock();
		try {
			boolean ret = getAxisHost(type, axisType).getMajorGrid().isVisible();
			return ret;
		} finally {
			releaseLock();
		}
	}

	public boolean isMinorGridVisible() throws CellException {
		getLock();
		try {
			boolean ret = getSelectedAxis().getMinorGrid().isVisible();
			return ret;
		} finally {
			releaseLock();
		}
	}

	public boolean isMinorGridVisible(short type, int axisType) throws CellException {
		getLock();
		try {
			boolean ret = getAxisHost(type, axisType).getMinorGrid().isVisible();
			return ret;
		} finally {
			releaseLock();
		}
	}

	public boolean isPlotStacked() {
		getLock();
		boolean ret = getPlotGroup().isStacked();
		releaseLock();
		return ret;
	}

	public boolean isPlotPercent() {
		getLock();
		boolean ret = getPlotGroup().isPercent();
		releaseLock();
		return ret;
	}

	/**
	 * getModelSource takes the lock again while this method already holds it.
	 */
	public boolean isPlotVisibleValuesOnly() {
		getLock();
		boolean ret = getModelSource().isPlotVisibleValuesOnly();
		releaseLock();
		return ret;
	}

	public boolean isVarySeriesColors() {
		getLock();
		boolean ret = getPlotGroup().isVaryColors();
		releaseLock();
		return ret;
	}

	public void releaseLock() {
		model.releaseLock();
	}

	public void set3Dimensional(boolean b) {
		getLock();
		getPlotGroup().set3Dimensional(b, true);
		releaseLock();
	}

	/**
	 * Sets whether the chart scales the font size of text to fit the text
	 * box.
	 * 
	 * @param enable
	 *            true to scale the font size if there is not enough space,
	 *            false to never scale the font size.
	 */
	public void setAllowFontScale(boolean enable) {
		getLock();
		model.setAllowFontScale(enable);
		releaseLock();
	}

	/**
	 * Enables or disables the ability of the user to select chart elements.
	 * 
	 * @param allowSelections
	 *            true to enable user make selections on the chart.
	 */
	public void setAllowSelections(boolean allowSelections) {
		getLock();
		model.setAllowSelections(allowSelections);
		releaseLock();
	}

	/**
	 * Format setters store whatever format object they are given. This layer does not validate it.
	 */
	public void setAxisFormat(short type, int axisType, ElementFormat format) throws CellException {
		getLock();
		try {
			getAxisHost(type, axisType).setFormat(format);
		} finally {
			releaseLock();
		}
	}

	public void setAxisScaleIntersection(short type, int axisType, double intersection, boolean floating) throws CellException {
		getLock();
		try {
			getAxisScale(type, axisType).setIntersection(intersection, floating);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Acts on the selected axis and throws the invalid-selection error unless the selection type
	 * is 5.
	 */
	public void setAxisLengthRatio(int ratio) throws CellException {
		getLock();
		try {
			getSelectedAxis().setLengthRatio(ratio);
		} finally {
			releaseLock();
		}
	}

	public void setAxisLengthRatio(short type, int axisType, int ratio) throws CellException {
		getLock();
		try {
			getAxisHost(type, axisType).setLengthRatio(ratio);
		} finally {
			releaseLock();
		}
	}

	public void setAxisScaleMajorUnit(short type, int axisType, double majorUnit) throws CellException {
		getLock();
		try {
			getAxisScale(type, axisType).setMajorUnit(majorUnit);
		} finally {
			releaseLock();
		}
	}

	public void setAxisScaleMinorUnit(short type, int axisType, double minorUnit) throws CellException {
		getLock();
		try {
			getAxisScale(type, axisType).setMinorUnit(minorUnit);
		} finally {
			releaseLock();
		}
	}

	public void setAxisScaleValueRange(short type, int axisType, double min, double max) throws CellException {
		getLock();
		try {
			getAxisScale(type, axisType).setMinAndMax(min, max);
		} finally {
			releaseLock();
		}
	}

	public void setAxisScaleAutoMajorUnit(short type, int axisType, boolean b) throws CellException {
		getLock();
		try {
			getAxisScale(type, axisType).setAutoMajorUnit(b);
		} finally {
			releaseLock();
		}
	}

	public void setAxisScaleAutoMaximum(short type, int axisType, boolean b) throws CellException {
		getLock();
		try {
			getAxisScale(type, axisType).setAutoMaximum(b);
		} finally {
			releaseLock();
		}
	}

	public void setAxisScaleAutoMinimum(short type, int axisType, boolean b) throws CellException {
		getLock();
		try {
			getAxisScale(type, axisType).setAutoMinimum(b);
		} finally {
			releaseLock();
		}
	}

	public void setAxisScaleAutoMinorUnit(short type, int axisType, boolean b) throws CellException {
		getLock();
		try {
			getAxisScale(type, axisType).setAutoMinorUnit(b);
		} finally {
			releaseLock();
		}
	}

	public void setAxisTitleFormat(short type, int axisType, ElementFormat format) throws CellException {
		getLock();
		try {
			getAxisTitle(type, axisType).setFormat(format);
		} finally {
			releaseLock();
		}
	}

	public void setAxisVisible(boolean b) throws CellException {
		getLock();
		try {
			getSelectedAxis().setVisible(b);
		} finally {
			releaseLock();
		}
	}

	public void setAxisVisible(short type, int axisType, boolean b) throws CellException {
		getLock();
		try {
			getAxisHost(type, axisType).setVisible(b);
		} finally {
			releaseLock();
		}
	}

	/**
	 * ChartLimits checks the range before the lock is taken. A rejected ratio therefore throws
	 * without touching the lock or the plot.
	 */
	public void setBarGapRatio(int ratio) throws CellException {
		if (!ChartLimits.checkBarGapRatio(ratio))
			throwBadArgument();

		getLock();
		getPlotGroup().setBarGapRatio(ratio);

		releaseLock();
	}

	public void setChartFormat(ElementFormat format) throws CellException {
		getLock();
		model.setFormat(format);
		releaseLock();
	}

	public void setChartTitleFormat(ElementFormat format) throws CellException {
		getLock();
		getChartTitle().setFormat(format);
		releaseLock();
	}

	/**
	 * Validated before locking like the other limit-checked setters. Only the declared exception
	 * type is narrower here.
	 */
	public void setChartType(short type) throws BadArgumentException {
		if (!ChartLimits.checkChartType(type))
			throwBadArgument();

		getLock();
		model.setChartType(type, true, true);
		releaseLock();
	}

	/**
	 * Replaces the view without taking the lock. From then on, selection lookups go through the
	 * new view.
	 */
	public void setChartView(ChartView view) {
		this.view = view;
	}

	public void setDataLabelFormat(int type, ElementFormat format) throws CellException {

		getLock();
		try {
			getDataLabelOwner(type).setFormat(format);
		} finally {
			releaseLock();
		}
	}

	public void setDataLabelFormat(int type, int idx, ElementFormat format) throws CellException {

		getLock();
		try {
			getDataPointOwner(type, idx).setFormat(format);
		} finally {
			releaseLock();
		}
	}

	/**
	 * createStyle, unlike the getStyle used when reading, is used so that a data point label can
	 * receive text. The constant flag is passed through unchanged.
	 */
	public void setDataLabelText(int type, int idx, String text, boolean constant) throws CellException {

		getLock();
		try {
			getDataPointOwner(type, idx).createStyle().setText(text, constant);
		} finally {
			releaseLock();
		}
	}

	/**
	 * The explosion value is range-checked before the lock is taken and before the data point is
	 * looked up.
	 */
	public void setDataPointExplosion(int type, int dataPointIndex, int explosion) throws CellException {

		if (!ChartLimits.checkDataPointExplosion(explosion))
			throwBadArgument();

		getLock();
		try {
			getDataPoint(type, dataPointIndex).setExplosion(explosion);
		} finally {
			releaseLock();
		}
	}

	public void setDataPointFormat(int type, int idx, ElementFormat format) throws CellException {

		getLock();
		try {
			getDataPoint(type, idx).setFormat(format);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Unlike the getters, which read only the first stock plot group, this applies the format to
	 * every stock plot group. With none, the loop does nothing.
	 */
	public void setDropLinesFormat(ElementFormat format) throws CellException {

		getLock();
		Array grp = getPlotGroup().getStockPlotGroups();
		for (int i = 0; i < grp.getSize(); i++) {
			PlotGroup spg = (PlotGroup) grp.getObject(i);
			spg.getStockDropLines().setFormat(format);
		}
		releaseLock();
	}

	/**
	 * Sets visibility on every stock plot group. With no stock plot group nothing changes, and
	 * isDropLinesVisible keeps returning false.
	 */
	public void setDropLinesVisible(boolean b) {

		getLock();
		Array grp = getPlotGroup().getStockPlotGroups();
		for (int i = 0; i < grp.getSize(); i++) {
			PlotGroup spg = (PlotGroup) grp.getObject(i);
			spg.getStockDropLines().setVisible(b);
		}
		releaseLock();
	}

	public void setLegendFormat(ElementFormat format) throws CellException {

		getLock();
		getLegendLayout().setFormat(format);
		releaseLock();
	}

	/**
	 * The placement value is checked against ChartLimits before locking. A rejected value throws
	 * with the lock untouched.
	 */
	public void setLegendPlacement(short autoText) throws CellException {

		if (!ChartLimits.checkLegendPlacement(autoText))
			throwBadArgument();
		getLock();

		getLegendLayout().setPlacement(autoText);
		releaseLock();
	}

	public void setLegendVisible(boolean b) {

		getLock();
		getLegendLayout().setVisible(b);
		releaseLock();
	}

	public void setAxisScaleLogarithmic(short type, int axisType, boolean b) throws CellException {

		getLock();
		try {
			getAxisScale(type, axisType).setLogarithmic(b);
		} finally {
			releaseLock();
		}
	}

	public void setMajorGridFormat(short type, int axisType, ElementFormat format) throws CellException {

		getLock();
		try {
			getAxisHost(type, axisType).getMajorGrid().setFormat(format);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Uses the selected axis, so the selection must be of type 5.
	 */
	public void setMajorGridVisible(boolean b) throws CellException {

		getLock();
		try {
			getSelectedAxis().getMajorGrid().setVisible(b);
		} finally {
			releaseLock();
		}
	}

	public void setMajorGridVisible(short type, int axisType, boolean b) throws CellException {

		getLock();
		try {
			getAxisHost(type, axisType).getMajorGrid().setVisible(b);
		} finally {
			releaseLock();
		}
	}

	public void setMinorGridFormat(short type, int axisType, ElementFormat format) throws CellException {

		getLock();
		try {
			getAxisHost(type, axisType).getMinorGrid().setFormat(format);
		} finally {
			releaseLock();
		}
	}

	public void setMinorGridVisible(boolean b) throws CellException {

		getLock();
		try {
			getSelectedAxis().getMinorGrid().setVisible(b);
		} finally {
			releaseLock();
		}
	}

	public void setMinorGridVisible(short type, int axisType, boolean b) throws CellException {

		getLock();
		try {
			getAxisHost(type, axisType).getMinorGrid().setVisible(b);
		} finally {
			releaseLock();
		}
	}

	public void setPlotPercent(boolean b) {

		getLock();
		getPlotGroup().setPercent(b);

		releaseLock();
	}

	/**
	 * Range-checked before locking, the same way as the other limit-checked setters.
	 */
	public void setPlotEmptyValuesType(short emptyValuesType) throws CellException {

		if (!ChartLimits.checkEmptyValuesType(emptyValuesType))
			throwBadArgument();

		getLock();
		getPlotGroup().setEmptyValuesType(emptyValuesType);
		releaseLock();
	}

	public void setPlotFormat(ElementFormat format) throws CellException {

		getLock();
		getPlotGroup().setFormat(format);

		releaseLock();
	}

	public void setPlotStacked(boolean b) {

		getLock();
		getPlotGroup().setStacked(b);
		releaseLock();
	}

	public void setPlotVisibleValuesOnly(boolean visible) {

		getLock();
		getModelSource().setPlotVisibleValuesOnly(visible);
		releaseLock();
	}

	public void setExplosion(int explosion) throws CellException {

		if (!ChartLimits.checkExplosion(explosion))
			throwBadArgument();

		getLock();
		getPlotGroup().setExplosion(explosion);
		releaseLock();
	}

	public void setSeriesFormat(int idx, ElementFormat format) throws CellException {

		getLock();
		try {
			getSeries(idx).setFormat(format);
		} finally {
			releaseLock();
		}
	}

	/**
	 * The series must be looked up before its checkType can judge the type, so the check runs
	 * inside the lock. A rejected type throws, and the finally releases the lock.
	 */
	public void setSeriesType(short type) throws CellException {

		getLock();
		try {
			Series series = getSelectedSeries();
			if (!series.checkType(type))
				throwBadArgument();
			series.setType(type);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Same as the selection variant, except the series is found by index. An index the model
	 * rejects throws CellException before checkType runs.
	 */
	public void setSeriesType(int idx, short type) throws CellException {

		getLock();
		try {
			Series series = getSeries(idx);
			if (!series.checkType(type))
				throwBadArgument();
			series.setType(type);
		} finally {
			releaseLock();
		}
	}

	/**
	 * The Y axis index is passed to the series unchecked at this layer.
	 */
	public void setSeriesYAxisIndex(int idx, int yAxisIndex) throws CellException {

		getLock();
		try {
			getSeries(idx).setYAxisIndex(yAxisIndex);
		} finally {
			releaseLock();
		}
	}

	/**
	 * Changes the scale kind of the selected axis. Afterwards, setValueScaleDisplayUnit acts only
	 * if the new scale is a ValueScale.
	 */
	public void setAxisScaleType(short scaleType) throws CellException {

		getLock();
		try {
			getSelectedAxis().setScaleType(scaleType);
		} finally {
			releaseLock();
		}
	}

	public void setAxisScaleType(short type, int axisType, short scaleType) throws CellException {

		getLock();
		try {
			getAxisHost(type, axisType).setScaleType(scaleType);
		} finally {
			releaseLock();
		}
	}

	/**
	 * The count is checked by ChartLimits before locking, then applied through
	 * setAxesCountExtended.
	 */
	public void setYAxisCount(int count) throws CellException {

		if (!ChartLimits.checkYAxisCount(count))
			throwBadArgument();

		getLock();
		getPlotGroup().setAxesCountExtended(count, true);
		releaseLock();
	}

	public void setVarySeriesColors(boolean b) {

		getLock();
		getPlotGroup().setVaryColors(b);
		releaseLock();
	}

	// The current selection must be an axis (selection type 5).
	private Axis getSelectedAxis() throws CellException {
		SelectionInfo info = getSelectionInfo();
		if (info.getCurSelectedType() != 5)
			throwInvalidSelection();
		// Reached after the type check; the cast assumes selection type 5 always holds an Axis.
		return (Axis) info.getSelectedObject();
	}

	// The current selection must be of selection type 12 or 10.
	private SeriesOwner getSelectedOwner() throws CellException {
		SelectionInfo info = getSelectionInfo();
		short type = info.getCurSelectedType();
		if (type != 12 && type != 10)
			throwInvalidSelection();

		// Two selection types are accepted, and both are cast to SeriesOwner.
		return (SeriesOwner) info.getSelectedObject();
	}

	// The current selection must be a data point (selection type 11).
	private DataPoint getSelectedDataPoint() throws CellException {
		SelectionInfo info = getSelectionInfo();
		if (info.getCurSelectedType() != 11)
			throwInvalidSelection();
		return (DataPoint) info.getSelectedObject();
	}

	/**
	 * Fails with the invalid-selection error exactly when getSelectedAxis does.
	 */
	private AxisScale getSelectedAxisScale() throws CellException {
		return getSelectedAxis().getScale();
	}

	// The current selection must be a series (selection type 9).
	private Series getSelectedSeries() throws CellException {
		SelectionInfo info = getSelectionInfo();
		if (info.getCurSelectedType() != 9)
			throwInvalidSelection();
		return (Series) info.getSelectedObject();
	}

	private Axis getAxisHost(short type, int axisType) throws CellException {

		return model.getAxisAPI(type, axisType);
	}

	private TextLabel getAxisTitle(short type, int axisType) throws CellException {

		return getAxisHost(type, axisType).getTitle();
	}

	private SeriesOwner getDataLabelOwner(int type) throws CellException {

		// The type argument is used as the series index.
		return getSeries(type).getDataLabel();
	}

	private SeriesOwner getDataPointOwner(int type, int idx) throws CellException {

		// Resolves the data point first, so an invalid type or index fails before any label is
		// reached.
		return getDataPoint(type, idx).getDataLabel();
	}

	private DataPoint getDataPoint(int type, int dataPointIndex) throws CellException {

		return model.getDataPointAPI(type, dataPointIndex);
	}

	private LegendLayout getLegendLayout() {

		return model.getLegendAPI();
	}

	private Plot getPlotGroup() {
		return model.getPlotAPI();
	}

	private AxisScale getAxisScale(short type, int axisType) throws CellException {

		return getAxisHost(type, axisType).getScale();
	}

	private SelectionInfo getSelectionInfo() {

		// Goes through getChartView, so it creates a view with no application if none exists yet.
		return getChartView().getSelectionInfo();

	}

	private Series getSeries(int idx) throws CellException {

		return model.getSeriesAPI(idx);
	}

	private TextLabel getChartTitle() {

		return model.getTitleAPI();
	}

	private static void throwBadArgument() throws BadArgumentException {
		// Kept as a one-line wrapper so validation sites in this class read as a single call.
		Errors.throwBadArgument();
	}

	private static void throwInvalidSelection() throws CellException {
		Errors.throwInvalidSelection();
	}

	/**
	 * If a model is passed in, it is adopted as is and the owner is ignored. Only when the model
	 * is null is a new one built, and a null owner is then replaced by a new CellGroup.
	 */
	private void createModel(ChartModel model, CellGroup owner) {
		// Assigned before the null check, so an adopted model is stored as well.
		this.model = model;
		if (model != null)
			return;

		// Written to both the field and the parameter: the following calls use the parameter,
		// while getLock below reads the field.
		this.model = model = new ChartModel();
		if (owner == null)
			owner = new CellGroup();

		// The holder is attached before init. init runs under the model's own lock, which getLock
		// can reach only because this.model is already set.
		model.setModelSource(new DefaultChartHolder(model, owner));
		getLock();
		model.init(true);
		releaseLock();
	}

	/**
	 * The host of the view of a chart made through ChartApi. The chart stands alone: it has no
	 * shape that deleting it would remove, and the shapes drawn over it keep their size. Its titles
	 * and series are deleted from the chart and from its data (the last series stays); shapes get
	 * plain shape views, and the drawing over the chart is edited through the view's controller.
	 */
	private class ViewSource implements app.chart.ChartHost {
		/**
		 * Created on the first getDrawingView call and reused afterwards. Later group and
		 * container arguments are ignored.
		 */
		private DrawingView drawingView;

		public boolean isAllowSelection() {
			return model.isAllowSelections();
		}

		/**
		 * Reports that this chart is not a drawing client.
		 */
		public boolean isDrawingClient() {
			return false;
		}

		public void deleteChart() {
			// A chart made through ChartApi is not a shape of a sheet: there is nothing to delete.
		}

		public ShapeView createShapeView(ShapeImpl shape, com.mirafen.mvc.ViewAdapter view) {
			// Returns a new plain ShapeView for every shape, ignoring both arguments.
			return new ShapeView();
		}

		public ShapeDrawingModel createDrawingModelImpl(ClientView container) {
			return new ShapeDrawingModel(container);
		}

		public DrawingView getDrawingView(DrawingGroup group, ClientView container) {
			if (drawingView == null) {
				drawingView = new DrawingView(group, container);
				// Assumes the container's client controller is a ChartEditController, as installed
				// by the three-argument constructor.
				ChartEditController controller = (ChartEditController) container.getClientController();
				drawingView.setController(controller.createDrawingController(drawingView));
			}
			return drawingView;
		}

		public void deleteTitle() {
			// The title is removed from the chart model first, then from the data source.
			model.getTitle().delete();
			model.getDataSource().deleteTitle();
		}

		public void deleteAxisTitle(short axisType, int axisIndex) {
			try {
				model.getAxisAPI(axisType, axisIndex).getTitle().delete();
			} catch (CellException e) {
				// No such axis: its title is only dropped from the data.
			}
			// Runs whether or not the axis lookup succeeded, so the data source always drops the
			// title.
			model.getDataSource().deleteAxisTitle(axisType, axisIndex);
		}

		public void deleteSeries(int seriesIndex) {
			DataSource dataSource = model.getDataSource();
			// Keeps at least one series. For example, with 3 series seriesIndex is deleted, while
			// with 1 series the call does nothing.
			if (dataSource.getSeriesCount() > 1)
				dataSource.deleteSeries(seriesIndex);
		}

		public void getPreferredSize(DeviceContextBase dc, ShapeImpl shape, TextExtent size) {
			// The shapes over a chart made through ChartApi keep the size they have.
		}
	}
}
