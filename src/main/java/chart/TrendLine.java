/*
 * Stores the settings of one trend line attached to a chart series and turns them, on demand, into
 * the x/y points that draw the line. Each setter checks its argument, stores the value only when
 * it changed, and calls update. Depending on its flags, update marks the cached points dirty,
 * invalidates the series' trend lines, rebuilds the automatic name and notifies the series.
 * getPlotValues recomputes only while dirty. Type 4 averages a sliding window of points; the other
 * types fit coefficients by least squares in the chart's matrix array, then sample the fitted
 * curve over the data range widened by the forecasts.
 */
package chart;

import app.chart.ElementFormat;
import app.chart.FormattedChartItem;

import app.chart.Series;
import app.chart.DataPoint;

import app.chart.Plot;

import com.mirafen.CellException;
import com.mirafen.util.Array;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.LegendFormat;
import chart.Matrix;
import com.mirafen.util.NumberFormatBuffer;

public class TrendLine extends FormattedChartItem implements SeriesLegendEntry.Source {
    public boolean m_bDisplayEquation;
    public boolean m_bDisplayRSquared;
    public double m_dForecastForward;
    public double m_dForecastBackward;
    /**
     * NaN marks an automatic intercept; reset stores NaN, and getIntercept reports 0 while it is
     * NaN.
     */
    public double m_dIntercept;
    /**
     * Window size used only by type 4; setPeriod keeps it from 2 to one less than the series' data
     * point count.
     */
    public int m_iPeriod;
    public int m_iOrder;
    /**
     * Chooses the computation in getPlotValues: -1 and 0 through 3 are fits, 4 is a moving
     * average; reset starts at -1.
     */
    public short m_sType;
    public LegendItem m_legendItem;

    private Series series;
    private CharBuffer nameBuffer;
    /**
     * While true, updateName overwrites nameBuffer with text built from the type, the period and
     * the series name.
     */
    private boolean autoText;
    /**
     * Result cached between recomputations; it is null when fewer than two trend points exist or a
     * fit fails.
     */
    private PlotValues plotValues;
    private boolean dirty;
    /**
     * Smallest and largest sample x seen by the last fillSamples call; on a value x axis
     * fillXPowers uses them as its sampling range, so fillSamples must run before fillXPowers.
     */
    private double minX;
    private double maxX;

    /**
     * The series, legend entry and name buffer are set before reset, because reset calls
     * m_legendItem.reset() and updateName, which reads the series and writes the buffer.
     */
    public TrendLine(Series series) {
        this.series = series;
        m_legendItem = new SeriesLegendEntry(this);
        this.nameBuffer = new CharBuffer();
        reset();
    }

    /**
     * Only the superclass state is set here; sharedCopy fills the remaining fields after
     * sharedNewInstance creates the object.
     */
    protected TrendLine(TrendLine src, ComputeContext undoContext) {
        super(src, undoContext);
    }

    public Copyable sharedNewInstance(ComputeContext undoContext) {
        return new TrendLine(this, undoContext);
    }

    /**
     * Fields are copied before super.sharedCopy, and the series is mapped to its copy in the
     * destination. Cached plot values and the x range are not copied, so the copy is marked dirty
     * to recompute them.
     */
    public void sharedCopy(CopySource srcObj, ComputeContext undoContext) {
        TrendLine src = (TrendLine) srcObj;

        this.nameBuffer = (CharBuffer) ChartLimits.clone(src.nameBuffer, undoContext);
        this.m_legendItem = (SeriesLegendEntry) ChartLimits.clone(src.m_legendItem, undoContext);

        this.autoText = src.autoText;
        this.m_bDisplayEquation = src.m_bDisplayEquation;
        this.m_bDisplayRSquared = src.m_bDisplayRSquared;
        this.m_dIntercept = src.m_dIntercept;
        this.m_dForecastBackward = src.m_dForecastBackward;
        this.m_dForecastForward = src.m_dForecastForward;
        this.m_iPeriod = src.m_iPeriod;
        this.m_iOrder = src.m_iOrder;
        this.m_sType = src.m_sType;

        super.sharedCopy(srcObj, undoContext);

        this.series = (Series) ChartLimits.getDstCopy(src.series, undoContext);
        markDirty();
    }

    public void delete() {
        this.series.removeTrendLineNoCheck(getIndex());
    }

    /**
     * Fixed automatic width and palette index that exportFormat passes to the line format.
     */
    public int getAutoLineWidth() {
        return 30;
    }

    public int getAutoPaletteIndex() {
        return 0;
    }

    public double getForecastBackward() {
        return this.m_dForecastBackward;
    }

    public double getForecastForward() {
        return this.m_dForecastForward;
    }

    /**
     * The position is looked up in the series' array on each call rather than stored, so it stays
     * correct after other trend lines are removed.
     */
    public int getIndex() {
        return this.series.getTrendLineArray().find(this);
    }

    public double getIntercept() {
        return isAutoIntercept() ? 0.0d : this.m_dIntercept;
    }

    public String getName() {
        return this.nameBuffer.toString();
    }

    public int getOrder() {
        return this.m_iOrder;
    }

    public int getPeriod() {
        return this.m_iPeriod;
    }

    public int getSeriesIndex() {
        return this.series.getIndex();
    }

    public short getType() {
        return this.m_sType;
    }

    public boolean isAutoIntercept() {
        return Double.isNaN(this.m_dIntercept);
    }

    public boolean isAutoText() {
        return this.autoText;
    }

    public boolean isDefaultFormat() {
        return this.m_line.isAuto();
    }

    public boolean isDisplayEquation() {
        return this.m_bDisplayEquation;
    }

    public boolean isDisplayRSquared() {
        return this.m_bDisplayRSquared;
    }

    /**
     * Fills the caller's buffer from the current name and returns that same buffer.
     */
    public NumberFormatBuffer getLegendBuffer(NumberFormatBuffer buffer) {
        buffer.init(this.nameBuffer);
        return buffer;
    }

    /**
     * The display flags do not change the fitted values, so update only notifies the series
     * without marking the points dirty.
     */
    public void setDisplayEquation(boolean bDisplayEquation) {
        if (this.m_bDisplayEquation != bDisplayEquation) {
            this.m_bDisplayEquation = bDisplayEquation;
            update(false, false, false);
        }
    }

    public void setDisplayRSquared(boolean bDisplayRSquared) {
        if (this.m_bDisplayRSquared != bDisplayRSquared) {
            this.m_bDisplayRSquared = bDisplayRSquared;
            update(false, false, false);
        }
    }

    /**
     * Forecasts widen the sampled x range, so the change forces the notification and marks the
     * cached points for recalculation.
     */
    public void setForecastBackward(double dForecastBackward) throws CellException {
        if (!ChartLimits.checkTrendLineForecast(dForecastBackward)) {
            throwBadArgument();
        }
        if (this.m_dForecastBackward != dForecastBackward) {
            this.m_dForecastBackward = dForecastBackward;
            update(true, true, false);
        }
    }

    public void setForecastForward(double dForecastForward) throws CellException {
        if (!ChartLimits.checkTrendLineForecast(dForecastForward)) {
            throwBadArgument();
        }
        if (this.m_dForecastForward != dForecastForward) {
            this.m_dForecastForward = dForecastForward;
            update(true, true, false);
        }
    }

    /**
     * With isAuto the given value is replaced by NaN. Because NaN never equals itself, selecting
     * auto while already auto still counts as a change. bUpdate false stores the value without
     * recalculation or notification.
     */
    public void setIntercept(double dIntercept, boolean isAuto, boolean bUpdate) {
        if (isAuto) {
            dIntercept = Double.NaN;
        }
        if (this.m_dIntercept != dIntercept) {
            this.m_dIntercept = dIntercept;
            if (bUpdate) {
                update(false, true, false);
            }
        }
    }

    public void setOrder(int iOrder) throws CellException {
        if (!ChartLimits.checkTrendLineOrder(iOrder)) {
            throwBadArgument();
        }
        if (this.m_iOrder != iOrder) {
            this.m_iOrder = iOrder;
            update(false, true, false);
        }
    }

    /**
     * Example: with 10 data points, periods 2 through 9 pass the check. The name is rebuilt
     * because the type 4 name includes the period.
     */
    public void setPeriod(int iPeriod) throws CellException {
        if (iPeriod < 2 || iPeriod >= this.series.getDataPointCount()) {
            throwBadArgument();
        }
        if (this.m_iPeriod != iPeriod) {
            this.m_iPeriod = iPeriod;
            update(false, true, true);
        }
    }

    /**
     * With bAutoName the given name is ignored. The buffer keeps its old text until updateName
     * runs, which happens here only when bUpdateName is set.
     */
    public void setName(String name, boolean bAutoName, boolean bUpdateName) {
        this.autoText = bAutoName;
        if (!bAutoName) {
            this.nameBuffer.init(name);
        }
        if (bUpdateName) {
            update(false, false, true);
        }
    }

    /**
     * A new type changes both the fitted values and the automatic name, so both are requested.
     */
    public void setType(short iType) throws CellException {
        if (!ChartLimits.checkTrendLineType(iType)) {
            throwBadArgument();
        }
        if (this.m_sType != iType) {
            this.m_sType = iType;
            update(false, true, true);
        }
    }

    /**
     * True only for types 0 to 3; false for -1, 4 and any other value.
     */
    public boolean usesMultipleXValues() {
        switch (this.m_sType) {
            case 0:
            case 1:
            case 2:
            case 3:
                return true;
            default:
                return false;
        }
    }

    boolean isNotMovingAverage() {
        return this.m_sType != 4;
    }

    boolean usesOrder() {
        return this.m_sType == 0;
    }

    void applyLegendFormat(LegendFormat legendFormat) {
        this.m_legendItem.applyFormat(legendFormat);
    }

    void refreshLegend() {
        this.m_legendItem.refresh();
    }

    void clearLegend() {
        this.m_legendItem.clear();
    }

    protected final ChartModel getChart() {
        return (ChartModel) this.series.getChart();
    }

    final Matrix[] getMatrices() {
        return getChart().getTrendLineMatrices();
    }

    public final LegendLayout getAxisRange() {
        return this.series.getAxisRange();
    }

    final Plot getAxisGroup() {
        return this.series.getAxisGroup();
    }

    /**
     * A moving average draws no forecast, so 0 is returned for type 4 whatever forecast values are
     * stored.
     */
    double getForecast(boolean bForward) {
        if (isNotMovingAverage()) {
            return bForward ? this.m_dForecastForward : this.m_dForecastBackward;
        }
        return 0.0d;
    }

    protected void exportFormat(ElementFormat format) {
        super.exportFormat(format);
        format.line.setAutoFormat(getAutoPaletteIndex(), getAutoLineWidth());
    }

    /**
     * Restores the defaults: automatic intercept, no forecasts, period and order 2, type -1 and an
     * automatic name. It ends by marking the points dirty and regenerating the name for the new
     * type.
     */
    void reset() {
        this.m_line.resetTo(false);
        this.m_legendItem.reset();
        this.m_bDisplayRSquared = false;
        this.m_bDisplayEquation = false;
        this.m_dIntercept = Double.NaN;
        this.m_dForecastForward = 0.0d;
        this.m_dForecastBackward = 0.0d;
        this.m_iPeriod = 2;
        this.m_iOrder = 2;
        this.m_sType = (short) -1;
        this.autoText = true;
        markDirty();
        updateName();
    }

    /**
     * Starts the trend line's line format from the series backdrop's line.
     */
    public void init(Series series) {
        this.m_line.init(series.m_backDrop.m_line);
    }

    void refresh() {
        update(false, false, false);
    }

    /**
     * bRecalculate marks this line dirty and invalidates all trend lines of the series.
     * bUpdateName rebuilds the automatic name. The series is always notified, with bForce passed
     * through.
     */
    void update(boolean bForce, boolean bRecalculate, boolean bUpdateName) {
        if (bRecalculate) {
            markDirty();
            this.series.invalidateTrendLines();
        }
        if (bUpdateName) {
            updateName();
        }
        this.series.notifyChanged(bForce);
    }

    void markDirty() {
        this.dirty = true;
    }

    void refreshLegendText() {
        this.m_legendItem.refreshText();
    }

    /**
     * Unlike update, this neither invalidates the series' trend lines nor notifies the series.
     */
    void recalculate() {
        updateName();
        markDirty();
    }

    void updateName() {
        if (this.autoText) {
            ChartModel chart = getChart();
            String seriesName = this.series.getName();
            String name;
            if (this.m_sType == 4) {
                // Type 4 formats its name from the period and the series name; every other type
                // picks a string id for its kind and formats it with the series name.
                name = chart.formatString(1073741860, String.valueOf(this.m_iPeriod), seriesName);
            } else {
                // A type outside -1 to 3 keeps id 0 here.
                int cellRef = 0;
                switch (this.m_sType) {
                    case -1:
                        cellRef = 1073741855;
                        break;
                    case 0:
                        cellRef = 1073741856;
                        break;
                    case 1:
                        cellRef = 1073741857;
                        break;
                    case 2:
                        cellRef = 1073741858;
                        break;
                    case 3:
                        cellRef = 1073741859;
                        break;
                }
                name = chart.formatStringWithId(1073741830, cellRef, seriesName);
            }
            this.nameBuffer.init(name);
        }
    }

    /**
     * The argument is passed as axisId to the fits other than -1 and 4. fillXPowers multiplies the
     * sample interval count by it, so a larger value draws a denser curve; type -1 always uses 1.
     */
    public PlotValues getPlotValues(int i) {
        if (this.dirty) {
            if (this.m_sType == 4) {
                computeMovingAverage();
            } else {
                Array points = this.series.getTrendLineDataPoints();
                // A fit needs at least two trend points; with fewer, the cached result becomes
                // null.
                if (points.getSize() > 1) {
                    switch (this.m_sType) {
                        case -1:
                            computeLinear(points);
                            break;
                        case 0:
                            computePolynomial(points, i);
                            break;
                        case 1:
                            computeExponential(points, i);
                            break;
                        case 2:
                            computeLogarithmic(points, i);
                            break;
                        case 3:
                            computePower(points, i);
                            break;
                    }
                } else {
                    this.plotValues = null;
                }
            }
            // Cleared even when the result is null, so a failed computation is not retried until
            // markDirty is called again.
            this.dirty = false;
        }
        return this.plotValues;
    }

    /**
     * On a time or value x axis, when the chart uses scale types, all data points are copied into
     * the chart's temporary array and sorted. Otherwise the series' own point array is returned as
     * is.
     */
    private Array getSortedPoints() {
        Axis pAxis = getAxisGroup().getXAxisImpl(0);
        if (getChart().usesScaleType() && (pAxis.isTimeScale() || pAxis.isValueScale())) {
            Array points = getChart().getTempArray();
            int pointCount = this.series.getDataPointCount();
            points.setSize(pointCount, false);
            for (int i = 0; i < pointCount; i++) {
                points.setObject(i, this.series.getDataPointImpl(i));
            }
            points.sort();
            return points;
        }
        return this.series.getDataPointArray();
    }

    /**
     * Keeps a running sum and count of the usable y values in the last m_iPeriod points. ySums
     * remembers each point's value, or NaN, so the oldest one can be dropped once its window has
     * been averaged.
     */
    private void computeMovingAverage() {
        Array points = getSortedPoints();
        int nPoints = points.getSize();
        // Example: 5 points with period 3 give periodOffset 2 and nAverages 3, produced at i = 2,
        // 3 and 4; y values 2, 4, 6, 8, 10 average to 4, 6 and 8.
        int periodOffset = this.m_iPeriod - 1;
        int nAverages = nPoints - periodOffset;
        if (nAverages > 1) {
            AxisScale pXScale = getAxisGroup().getXAxisImpl(0).m_scale;
            Matrix[] matrices = getMatrices();
            Matrix averages = matrices[0];
            Matrix xVals = matrices[1];
            Matrix ySums = matrices[2];
            averages.setSize(nAverages, 1);
            xVals.setSize(nAverages, 1);
            ySums.setSize(nPoints, 1);
            int avgIndex = 0;
            int nOK = 0;
            double dSum = 0.0d;
            boolean bMissing = false;
            boolean isValueScale = getAxisGroup().getXAxisImpl(0).isValueScale();
            int i = 0;
            while (i < nPoints) {
                double n;
                DataPoint point = (DataPoint) points.getObject(i);
                double dVal = point.getYValue();
                // Points excluded from trend lines are stored as NaN and add nothing to the sum or
                // count, so each average covers only the usable points in its window.
                if (!point.useForTrendLine()) {
                    n = Double.NaN;
                } else {
                    n = dVal;
                    nOK++;
                    dSum += dVal;
                }
                ySums.getValue(i, 0).setValue(n);
                // From this point each window is complete. A window with no usable points yields
                // NaN and sets bMissing, which makes fillPlotValues skip it.
                if (i >= periodOffset) {
                    double dValue;
                    if (nOK > 0) {
                        dValue = dSum / nOK;
                    } else {
                        dValue = Double.NaN;
                        bMissing = true;
                    }
                    // Each average is placed at the x of the window's newest point: its x value on
                    // a value axis, otherwise the category position of its index.
                    if (isValueScale) {
                        n = point.getXValue();
                    } else {
                        n = pXScale.getCategoryPosition(point.getIndex());
                    }
                    averages.getValue(avgIndex, 0).setValue(dValue);
                    xVals.getValue(avgIndex, 0).setValue(n);
                    // drop the oldest value from the running window
                    n = ySums.getValue(avgIndex, 0).getNumber();
                    if (!Double.isNaN(n)) {
                        nOK--;
                        dSum -= n;
                    }
                    avgIndex++;
                }
                i++;
            }
            // Averages are written straight into the cached result; no least-squares fit is
            // involved.
            fillPlotValues(averages, xVals, bMissing);
            return;
        }
        this.plotValues = null;
    }

    /**
     * fillSamples puts y in matrices[0] and x in matrices[1]. applyIntercept records in
     * matrices[3] whether a constant is fitted and removes a fixed intercept from y. matrices[2]
     * receives the x grid at which the fit is evaluated.
     */
    private void computeLinear(Array points) {
        Matrix[] matrices = getMatrices();
        fillSamples(points, matrices[0], matrices[1], true);
        applyIntercept(matrices, true, true);
        Array sortedPoints = getSortedPoints();
        fillXPowers(sortedPoints, matrices[2], points.getSize(), 1, false, false, true);
        // On success predictValues leaves the evaluated y in matrices[0] and the coefficients in
        // matrices[1], so the coefficient matrix is free to be overwritten below.
        if (predictValues(matrices, 4, false)) {
            // Adds a fixed intercept back to the evaluated y values.
            applyIntercept(matrices, false, true);
            // Replaces the coefficients with drawing positions that have as many rows as the
            // evaluation grid. Example: on a plain category axis with 4 points and no forecast,
            // values are fitted at x = 1..4 and drawn at 0..3.
            fillXPowers(sortedPoints, matrices[1], points.getSize(), 1, false, true, true);
            fillPlotValues(matrices[0], matrices[1], false);
            return;
        }
        this.plotValues = null;
    }

    /**
     * Passing false to fillSamples and fillXPowers makes a time axis use 1-based indexes for both
     * fitting and evaluation, and each sample gets one column per power up to the capped order.
     */
    private void computePolynomial(Array points, int axisId) {
        Matrix[] matrices = getMatrices();
        fillSamples(points, matrices[0], matrices[1], false);
        applyIntercept(matrices, true, true);
        Array sortedPoints = getSortedPoints();
        fillXPowers(sortedPoints, matrices[2], points.getSize(), axisId, false, false, false);
        if (predictValues(matrices, 4, false)) {
            applyIntercept(matrices, false, true);
            fillXPowers(sortedPoints, matrices[1], points.getSize(), axisId, false, true, false);
            fillPlotValues(matrices[0], matrices[1], false);
            return;
        }
        this.plotValues = null;
    }

    /**
     * The fit is multiplicative: predictValues fits the logarithm of y and raises the coefficients
     * back, giving a constant times a base raised to x.
     */
    private void computeExponential(Array points, int axisId) {
        Matrix[] matrices = getMatrices();
        fillSamples(points, matrices[0], matrices[1], true);
        // With isMultiplication false, a fixed intercept divides y here, and the later call
        // multiplies the evaluated values by it again.
        applyIntercept(matrices, true, false);
        Array sortedPoints = getSortedPoints();
        fillXPowers(sortedPoints, matrices[2], points.getSize(), axisId, false, false, true);
        if (predictValues(matrices, 4, true)) {
            applyIntercept(matrices, false, false);
            fillXPowers(sortedPoints, matrices[1], points.getSize(), axisId, false, true, true);
            fillPlotValues(matrices[0], matrices[1], false);
            return;
        }
        this.plotValues = null;
    }

    /**
     * Logarithms of both the sample x values and the evaluation grid are taken, so a linear fit in
     * ln x is evaluated; the constant is always fitted because 3 is passed.
     */
    private void computeLogarithmic(Array points, int axisId) {
        Matrix[] matrices = getMatrices();
        fillSamples(points, matrices[0], matrices[1], true);
        // Non-positive x values turn into NaN or negative infinity under Math.log.
        takeLog(matrices[1]);
        Array sortedPoints = getSortedPoints();
        fillXPowers(sortedPoints, matrices[2], points.getSize(), axisId, true, false, true);
        takeLog(matrices[2]);
        if (predictValues(matrices, 3, false)) {
            fillXPowers(sortedPoints, matrices[1], points.getSize(), axisId, false, true, true);
            fillPlotValues(matrices[0], matrices[1], false);
            return;
        }
        this.plotValues = null;
    }

    /**
     * Like computeLogarithmic but multiplicative: ln y is fitted against ln x. With exponentiated
     * coefficients, coefficient raised to ln x equals x raised to the fitted slope.
     */
    private void computePower(Array points, int axisId) {
        Matrix[] matrices = getMatrices();
        fillSamples(points, matrices[0], matrices[1], true);
        takeLog(matrices[1]);
        Array sortedPoints = getSortedPoints();
        fillXPowers(sortedPoints, matrices[2], points.getSize(), axisId, true, false, true);
        takeLog(matrices[2]);
        if (predictValues(matrices, 3, true)) {
            fillXPowers(sortedPoints, matrices[1], points.getSize(), axisId, false, true, true);
            fillPlotValues(matrices[0], matrices[1], false);
            return;
        }
        this.plotValues = null;
    }

    /**
     * The PlotValues object is created once and reused on later recomputations.
     */
    private void fillPlotValues(Matrix yVals, Matrix xVals, boolean interpolate) {
        if (this.plotValues == null) {
            this.plotValues = new PlotValues(2);
        }
        int n = yVals.getRowCount();
        if (interpolate) {
            // only points with a defined y value are added
            this.plotValues.setSize(0, true, false);
            for (int i = 0; i < n; i++) {
                double x = xVals.getValue(i, 0).getNumber();
                double y = yVals.getValue(i, 0).getNumber();
                if (!Double.isNaN(y)) {
                    this.plotValues.add(x, y);
                }
            }
            return;
        }
        // Without interpolation every row is kept so the result lines up with the sampled grid,
        // and NaN coordinates are drawn as 0.
        this.plotValues.setSize(n, true, true);
        for (int i = 0; i < n; i++) {
            PlotValue pVal = this.plotValues.getValue(i);
            double x = xVals.getValue(i, 0).getNumber();
            if (Double.isNaN(x)) {
                x = 0.0d;
            }
            double y = yVals.getValue(i, 0).getNumber();
            if (Double.isNaN(y)) {
                y = 0.0d;
            }
            pVal.setXValue(x);
            pVal.setYValue(y);
        }
    }

    /**
     * Builds an evenly spaced x grid with one column per power, the same shape as fillSamples. The
     * first three range branches choose where the grid lies: fitting coordinates when
     * shiftPosition is false, drawing positions when it is true.
     */
    private void fillXPowers(Array points, Matrix xVals, int nPoints, int axisId, boolean isLogOrPower, boolean shiftPosition, boolean forecast) {
        double dMin;
        double dMax;
        Axis axis = getAxisGroup().getXAxisImpl(0);
        AxisScale scale = axis.m_scale;
        boolean axisValueScale = axis.isValueScale();
        boolean trendLineDate = axis.isTimeScale();
        int pointCount = this.series.getDataPointCount();
        // On a value axis both the fit and the drawing use the sample range recorded by
        // fillSamples.
        if (axisValueScale) {
            dMin = this.minX;
            dMax = this.maxX;
        } else if (shiftPosition) {
            if (trendLineDate) {
                DataPoint firstPoint = (DataPoint) points.getObject(0);
                DataPoint lastPoint = (DataPoint) points.getObject(points.getSize() - 1);
                dMin = scale.getCategoryPosition(firstPoint.getIndex());
                dMax = scale.getCategoryPosition(lastPoint.getIndex());
            } else {
                dMin = 0.0d;
                dMax = (double) (pointCount - 1);
            }
        } else if (forecast && trendLineDate) {
            DataPoint firstPoint = (DataPoint) points.getObject(0);
            DataPoint lastPoint = (DataPoint) points.getObject(points.getSize() - 1);
            dMin = scale.getCategoryValue(firstPoint.getIndex());
            dMax = scale.getCategoryValue(lastPoint.getIndex());
        } else {
            dMin = 1.0d;
            dMax = (double) pointCount;
        }
        int pointCount2 = pointCount;
        // Forecasts are capped by the scale's limits, widen the range on each side, and add points
        // so the grid step stays about the same.
        if (isNotMovingAverage()) {
            if (this.m_dForecastBackward != 0.0d) {
                double dForecast = Math.min(scale.getMaxForecastBackward(), this.m_dForecastBackward);
                // The int cast drops fractions: a forecast of 1.5 on 5 points gives pointCount2 6
                // while dMax still moves by 1.5.
                pointCount2 = (int) (((double) pointCount2) + dForecast);
                dMin -= dForecast;
            }
            if (this.m_dForecastForward != 0.0d) {
                double dForecast2 = Math.min(scale.getMaxForecastForward(), this.m_dForecastForward);
                pointCount2 = (int) (((double) pointCount2) + dForecast2);
                dMax += dForecast2;
            }
            // logarithms need a positive start value
            if (isLogOrPower && dMin <= 0.0d && this.m_dForecastBackward != 0.0d && scale.getType() == 2) {
                dMin = 0.5d;
            }
        }
        // Example: 7 points after forecasting with axisId 4 give 25 intervals, so a range of 1 to
        // 7 is stepped by 0.25.
        int nIntervals = ((pointCount2 - 1) * axisId) + 1;
        // The order is capped at one less than the number of trend points, so order 3 with 3
        // points uses only x and x squared.
        int nCols = usesOrder() ? ClampUtil.solver.min(this.m_iOrder, nPoints - 1) : 1;
        xVals.setSize(nIntervals, nCols);
        double dStep = (dMax - dMin) / ((double) (nIntervals - 1));
        for (int i = 0; i < nIntervals; i++) {
            double dX = dMin + (((double) i) * dStep);
            for (int k = 0; k < nCols; k++) {
                xVals.getValue(i, k).setValue(Math.pow(dX, (double) (k + 1)));
            }
        }
    }

    /**
     * Fills one row per point: y in yVals and x, x², ... in xVals. It also records the x range for
     * fillXPowers.
     */
    private void fillSamples(Array points, Matrix yVals, Matrix xVals, boolean shiftPosition) {
        Axis axis = getAxisGroup().getXAxisImpl(0);
        AxisScale scale = axis.m_scale;
        boolean axisValueScale = axis.isValueScale();
        boolean trendLineDate = axis.isTimeScale();
        int j = points.getSize();
        int n = j;
        int nCols = usesOrder() ? ClampUtil.solver.min(this.m_iOrder, j - 1) : 1;
        yVals.setSize(n, 1);
        xVals.setSize(n, nCols);
        this.minX = Double.POSITIVE_INFINITY;
        this.maxX = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < n; i++) {
            DataPoint point = (DataPoint) points.getObject(i);
            double dY = point.getYValue();
            yVals.getValue(i, 0).setValue(dY);
            // A value axis uses the point's x value; a time axis with shiftPosition uses the
            // category value of its index; anything else uses its 1-based index.
            double dX = axisValueScale ? point.getXValue() : (!shiftPosition || !trendLineDate) ? point.getIndex() + 1 : scale.getCategoryValue(point.getIndex());
            for (int k = 0; k < nCols; k++) {
                xVals.getValue(i, k).setValue(Math.pow(dX, (double) (k + 1)));
            }
            this.minX = Math.min(this.minX, dX);
            this.maxX = Math.max(this.maxX, dX);
        }
    }

    /**
     * isTrue means the constant term is fitted. The first call, with isSubtraction set, records it
     * in matrices[3] and takes a fixed intercept out of y; the second call puts it back.
     */
    private void applyIntercept(Matrix[] matrices, boolean isSubtraction, boolean isMultiplication) {
        boolean isTrue;
        if (isAutoIntercept()) {
            isTrue = true;
        } else {
            // An additive fit with a fixed intercept is forced through it. A multiplicative fit
            // divides by the intercept, so an intercept of 0 or below is treated like an automatic
            // one.
            isTrue = !isMultiplication && this.m_dIntercept <= 0.0d;
        }
        if (isSubtraction) {
            matrices[3].setSize(1, 1);
            matrices[3].getValue(0, 0).setValue(isTrue);
        }
        // Example for an additive fit with intercept 5: y values 7 and 9 are fitted as 2 and 4
        // without a constant, and 5 is added back to every evaluated value.
        if (!isTrue && this.m_dIntercept != 0.0d) {
            Matrix yVals = matrices[0];
            int n = yVals.getRowCount();
            for (int i = 0; i < n; i++) {
                CellValue yVal = yVals.getValue(i, 0);
                double dVal = yVal.getNumber();
                if (isMultiplication) {
                    if (isSubtraction) {
                        dVal -= this.m_dIntercept;
                    } else {
                        dVal += this.m_dIntercept;
                    }
                } else if (isSubtraction) {
                    dVal /= this.m_dIntercept;
                } else {
                    dVal *= this.m_dIntercept;
                }
                yVal.setValue(dVal);
            }
        }
    }

    /**
     * Replaces each value in column 0 with its natural logarithm; Math.log gives NaN below 0 and
     * negative infinity at 0.
     */
    private void takeLog(Matrix yVals) {
        int n = yVals.getRowCount();
        for (int i = 0; i < n; i++) {
            CellValue yVal = yVals.getValue(i, 0);
            yVal.setValue(Math.log(yVal.getNumber()));
        }
    }

    /**
     * axisId 4 makes the flag stored by applyIntercept decide whether a constant is fitted; any
     * other value always fits one.
     */
    private boolean predictValues(Matrix[] matrices, int axisId, boolean isMultiplication) {
        boolean isTrue = true;
        Matrix yVals = matrices[0];
        Matrix m1 = matrices[1];
        Matrix xVals = matrices[2];
        Matrix m2 = matrices[3];
        if (axisId == 4 && m2.getValue(0, 0).m_nNumber == 0.0d) {
            isTrue = false;
        }
        if (!solveLeastSquares(matrices, isTrue, isMultiplication)) {
            return false;
        }
        // The two entries are swapped: the old x matrix becomes the evaluated y, and the solved
        // coefficients move to matrices[1].
        matrices[0] = m1;
        matrices[1] = yVals;
        int calcYCount = xVals.getRowCount();
        m1.setSize(calcYCount, 1);
        CellValue[] coefficients = yVals.getRow(0);
        // Coefficients run from the highest power down, with the constant last. For [c2, c1, c0],
        // np is 2 and each value is c1·x + c2·x² + c0.
        int np = yVals.getColCount() - 1;
        for (int i = 0; i < calcYCount; i++) {
            double dVal = 0.0d;
            // Multiplicative fits multiply coefficient raised to each grid column, then scale by
            // the constant coefficient.
            if (isMultiplication) {
                dVal = 1.0d;
                for (int k = 0; k < np; k++) {
                    dVal *= Math.pow(coefficients[np - (k + 1)].m_nNumber, xVals.getValue(i, k).m_nNumber);
                }
                dVal *= coefficients[np].m_nNumber;
            } else {
                for (int k = 0; k < np; k++) {
                    dVal += coefficients[np - (k + 1)].m_nNumber * xVals.getValue(i, k).m_nNumber;
                }
                dVal += coefficients[np].m_nNumber;
            }
            m1.getValue(i, 0).setValue(dVal);
        }
        return true;
    }

    // least-squares fit by singular value decomposition; coefficients end up in row 0 of matrices[0]
    private boolean solveLeastSquares(Matrix[] matrices, boolean isIntercept, boolean isMultiplication) {
        CellValue value;
        Matrix yVals = matrices[0];
        Matrix xVals = matrices[1];
        int np = yVals.getRowCount();
        int nCols = yVals.getColCount();
        int nCalcX = np;
        // The y samples are laid out along row 0, and the loop below copies them into row 2, the
        // copy that a multiplicative fit replaces by its logarithm.
        yVals.setSize(3, np * nCols);
        CellValue[] cVal = yVals.getRow(0);
        for (int i = 0; i < nCalcX; i++) {
            cVal[i * nCols].copy(yVals.getValue(i, 0));
        }
        cVal = yVals.m_rows[0];
        CellValue[] cal2 = yVals.m_rows[2];
        int remaining = np * nCols;
        while (true) {
            int last = remaining - 1;
            if (remaining <= 0) {
                break;
            }
            cal2[last].copy(cVal[last]);
            remaining = last;
        }
        int nn = xVals.getColCount();
        xVals.getRowCount();
        nCalcX = nCalcX * nCols;
        // A column of ones is appended so the constant is solved like any other coefficient.
        if (isIntercept) {
            xVals.setSize(nCalcX, nn + 1);
            for (int i = 0; i < nCalcX; i++) {
                xVals.getValue(i, nn).setValue(1.0d);
            }
            nn++;
        }
        int idxW = (nCalcX + nn) + 2;
        // The matrix is first grown to idxW + nCalcX rows, then reported as nCalcX rows. The loop
        // copies design row i to row i + idxW, keeping the design values apart from the rows that
        // svd writes.
        xVals.setSize(idxW + nCalcX, nn);
        xVals.setSize(nCalcX, nn);
        for (int i = 0; i < nCalcX; i++) {
            value = yVals.getValue(2, i);
            if (isMultiplication) {
                // Logarithms need positive y, so any non-positive value fails the whole fit and
                // getPlotValues stores null.
                if (value.m_nNumber <= 0.0d) {
                    return false;
                }
                value.m_nNumber = Math.log(value.m_nNumber);
            }
            CellValue[] cVals1 = xVals.getRow(i);
            CellValue[] cVals2 = xVals.getRow(i + idxW);
            for (int j = 0; j < nn; j++) {
                cVals2[j].copy(cVals1[j]);
            }
        }
        // A nonzero return from svd fails the fit, and the cached result becomes null.
        if (ClampUtil.solver.svd(xVals) != 0) {
            return false;
        }
        double wmax = 0.0d;
        // The row after the design rows is read as the singular values; the largest absolute one
        // sets the cutoff, for example 1000 gives a cutoff of 1.0E-9.
        CellValue[] cV_W = xVals.getRow(nCalcX);
        for (int i = 0; i < nn; i++) {
            double k = Math.abs(cV_W[i].m_nNumber);
            if (k > wmax) {
                wmax = k;
            }
        }
        // discard singular values that are negligible relative to the largest one
        wmax *= 1.0E-12d;
        for (int i = 0; i < nn; i++) {
            if (Math.abs(cV_W[i].m_nNumber) < wmax) {
                cV_W[i].m_nNumber = 0.0d;
            }
        }
        ClampUtil.solver.svbksub(xVals, yVals);
        // Without a fitted constant a zero constant is appended, so row 0 always ends with the
        // constant coefficient.
        if (!isIntercept) {
            nn++;
        }
        yVals.setSize(1, nn);
        if (!isIntercept) {
            yVals.getValue(0, nn - 1).setValue(0.0d);
        }
        // reverse the order of the non-constant coefficients
        cVal = yVals.getRow(0);
        int lo = 0;
        int hi = nn - 2;
        while (lo < hi) {
            CellValue tmp = cVal[hi];
            cVal[hi] = cVal[lo];
            cVal[lo] = tmp;
            lo++;
            hi--;
        }
        // Coefficients of a multiplicative fit were solved for logarithms and are raised back with
        // exp, so a zero constant becomes the factor 1.
        if (isMultiplication) {
            for (int i = 0; i < nn; i++) {
                value = yVals.getValue(0, i);
                value.m_nNumber = Math.exp(value.m_nNumber);
            }
        }
        return true;
    }
}
