/*
 * Keeps a chart's source data as spreadsheet formulas: an optional link-range formula, the chart
 * and axis titles, and a list of series, each with four formula slots. Public getters and setters
 * turn text into formulas through the formula engine, check what the formula evaluates to, and
 * wrap each edit in beginUpdate and endUpdate, calling notifyChanged after a change. Series come
 * from a selection or link range that buildSeries and addSeriesFromArea split into rows or
 * columns, detecting label rows and columns on the way; buildFormulaText does the reverse and
 * merges adjacent series back into one range. Values are evaluated on demand: copy2 sets
 * dataDirty, and validateData or updateSeries re-evaluate every slot. getFormula,
 * getFormulaContainer and getFormulaCount expose every stored formula under one shared index.
 */
package com.mirafen.spreadsheet;

import chart.Axis;
import chart.DataSource;

import com.mirafen.CellException;
import com.mirafen.paint.CellTextFormat;
import com.mirafen.ss.Region;
import com.mirafen.ss.Selection;
import com.mirafen.ss.AreaSet;
import com.mirafen.ss.Formula;
import com.mirafen.ss.FormulaContainer;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.SheetCell;
import com.mirafen.ss.TArea;
import com.mirafen.ss.TAreaConst;
import com.mirafen.util.Array;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.LocaleInfo;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ConstantArray;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.InvalidOperationException;
import com.mirafen.util.CellGroup;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.UndoContext;

/**
 * The public methods use the four slots of each SeriesData as follows: 0 holds the name, 1 the Y
 * values, 2 the X values or categories, and 3 the sizes. getDataPointValue adds one to its value
 * argument, so values 0, 1 and 2 map to slots 1, 2 and 3.
 */
public class ChartRangeData extends ChartDataBase {
    /**
     * Holds the link-range formula once one is kept. hasGeneralData tests it, and validateData
     * rebuilds the series when the region it evaluates to moves or changes size.
     */
    CalcData generalData;
    CalcData titleData;
    CalcData xAxisTitleData;
    CalcData depthAxisTitleData;
    /**
     * One CalcData per value axis, indexed by axis number. getYAxisData grows it on demand, so its
     * size follows the highest axis ever read.
     */
    Array yAxisData;
    /**
     * True when each series runs along a row. addSeriesFromArea reads it to split an area;
     * buildFormulaText, applyLinkRange and addSeriesFromArea with initDefaults overwrite it.
     */
    boolean seriesInRows;
    private Array seriesList;
    /**
     * These are lazily filled caches of the element classes for the Array fields; classForName
     * fills each one on first use.
     */
    static Class calcDataClass;
    static Class seriesDataClass;
    static Class valueClass;

    public ChartRangeData(ChartShape chart) {
        super(chart);
        generalData = new CalcData();
        titleData = new CalcData();
        xAxisTitleData = new CalcData();
        depthAxisTitleData = new CalcData();
        // yAxisData and seriesList both start empty, so firstSeries has no entry until series are
        // added or built.
        yAxisData = new Array(calcDataClass == null ? (calcDataClass = classForName("com.mirafen.spreadsheet.ChartRangeData$CalcData")) : calcDataClass);
        seriesList = new Array(seriesDataClass == null ? (seriesDataClass = classForName("com.mirafen.spreadsheet.ChartRangeData$SeriesData")) : seriesDataClass);
    }

    protected ChartRangeData(ChartRangeData original, UndoContext context) {
        super(original, context);
    }

    public CopyableNode duplicate(UndoContext context) {
        return new ChartRangeData(this, context);
    }

    public void copy2(ArrayValue original, UndoContext context) {
        super.copy2(original, context);
        ChartRangeData rangeData = (ChartRangeData)original;
        this.generalData = (CalcData)Helpers.clone(rangeData.generalData, context);
        this.titleData = (CalcData)Helpers.clone(rangeData.titleData, context);
        this.xAxisTitleData = (CalcData)Helpers.clone(rangeData.xAxisTitleData, context);
        this.depthAxisTitleData = (CalcData)Helpers.clone(rangeData.depthAxisTitleData, context);
        this.yAxisData = (Array)Helpers.clone(rangeData.yAxisData, context);
        this.seriesList = (Array)Helpers.clone(rangeData.seriesList, context);
        this.seriesInRows = rangeData.seriesInRows;
        // Setting the data dirty makes the next validateData evaluate the copied formulas again
        // and refill default names.
        this.dataDirty = true;
    }

    public void addSeries() throws InvalidOperationException {
        // The list holds at most 255 series. The 256th call throws before anything changes.
        if (this.getSeriesCount() >= 255) {
            throw new InvalidOperationException();
        } else {
            this.beginUpdate();
            this.seriesList.add(this.newSeriesData());
            this.seriesList.shrink();
            this.notifyChanged();
            this.endUpdate();
        }
    }

    /**
     * Returns the title's formula text when it has a formula, otherwise its literal text. The
     * finally block still calls endUpdate when getAxisTitleData throws for an invalid which or
     * axis.
     */
    public String getAxisTitle(short position, int axis) throws ChartException {
        this.beginUpdate();
        try {
            return this.getAxisTitleData(position, axis).getDisplayText(false);
        } finally {
            this.endUpdate();
        }
    }

    public String getAxisTitleLocal(short position, int axis) throws ChartException {
        this.beginUpdate();
        try {
            return this.getAxisTitleData(position, axis).getDisplayText(true);
        } finally {
            this.endUpdate();
        }
    }

    /**
     * Category labels are the formula in slot 2 of series 0, and they exist only while the chart
     * has no X values; otherwise checkNoXValues throws. The result is null when no formula is set.
     */
    public String getCategoryFormula() throws InvalidOperationException {
        this.checkNoXValues();
        this.beginUpdate();
        String value = this.categoryData().getText(false);
        this.endUpdate();
        return value;
    }

    public String getCategoryFormulaLocal() throws InvalidOperationException {
        this.checkNoXValues();
        this.beginUpdate();
        String value = this.categoryData().getText(true);
        this.endUpdate();
        return value;
    }

    /**
     * Returns the name formula's text. Without a formula it returns the stored name text, or null
     * when that text equals the default name for this index.
     */
    public String getSeriesName(int name) throws ChartException {
        this.checkSeriesIndex(name);
        this.beginUpdate();
        String value = this.getSeriesData(name).getName(name, false);
        this.endUpdate();
        return value;
    }

    public String getSeriesNameLocal(int name) throws ChartException {
        this.checkSeriesIndex(name);
        this.beginUpdate();
        String value = this.getSeriesData(name).getName(name, true);
        this.endUpdate();
        return value;
    }

    public String getTitle() {
        this.beginUpdate();
        String value = this.titleData.getDisplayText(false);
        this.endUpdate();
        return value;
    }

    public String getTitleLocal() {
        this.beginUpdate();
        String value = this.titleData.getDisplayText(true);
        this.endUpdate();
        return value;
    }

    public short getType() {
        return 0;
    }

    /**
     * X value formulas share slot 2 with the category formula, so this getter is valid only while
     * hasXValues is true.
     */
    public String getSeriesXValueFormula(int series) throws ChartException, InvalidOperationException {
        this.checkSeriesIndex(series);
        this.checkXValues();
        this.beginUpdate();
        String res = this.getSeriesData(series).getPoint(2).getText(false);
        this.endUpdate();
        return res;
    }

    public String getSeriesXValueFormulaLocal(int series) throws ChartException, InvalidOperationException {
        this.checkSeriesIndex(series);
        this.checkXValues();
        this.beginUpdate();
        String res = this.getSeriesData(series).getPoint(2).getText(true);
        this.endUpdate();
        return res;
    }

    public String getSeriesYValueFormula(int series) throws ChartException {
        this.checkSeriesIndex(series);
        this.beginUpdate();
        String res = this.getSeriesData(series).getPoint(1).getText(false);
        this.endUpdate();
        return res;
    }

    public String getSeriesYValueFormulaLocal(int series) throws ChartException {
        this.checkSeriesIndex(series);
        this.beginUpdate();
        String res = this.getSeriesData(series).getPoint(1).getText(true);
        this.endUpdate();
        return res;
    }

    /**
     * Size formulas live in slot 3 and are readable only while the chart has size values.
     */
    public String getSeriesSizeValueFormula(int series) throws ChartException, InvalidOperationException {
        this.checkSeriesIndex(series);
        this.checkSizeValues();
        this.beginUpdate();
        String res = this.getSeriesData(series).getPoint(3).getText(false);
        this.endUpdate();
        return res;
    }

    public String getSeriesSizeValueFormulaLocal(int series) throws ChartException, InvalidOperationException {
        this.checkSeriesIndex(series);
        this.checkSizeValues();
        this.beginUpdate();
        String res = this.getSeriesData(series).getPoint(3).getText(true);
        this.endUpdate();
        return res;
    }

    public boolean isSeriesInRows() {
        this.beginUpdate();
        boolean wrap = this.seriesInRows;
        this.endUpdate();
        return wrap;
    }

    /**
     * An index out of range throws ChartException, and removing the only remaining series throws
     * InvalidOperationException.
     */
    public void removeSeries(int series) throws ChartException, InvalidOperationException {
        this.checkSeriesIndex(series);
        if (this.getSeriesCount() <= 1) {
            throw new InvalidOperationException();
        } else {
            this.beginUpdate();
            this.deleteSeries(series);
            this.endUpdate();
        }
    }

    /**
     * The orientation is fixed before the text changes, while the title may still be hidden. Text
     * that evaluates to a cell, a single-level area or a single-level array is stored as a
     * formula; anything else, including a region, is kept as literal text.
     */
    public void setAxisTitle(short which, int axis, String title) throws ChartException {
        this.beginUpdate();
        try {
            CalcData data = this.getAxisTitleData(which, axis);
            this.fixAxisTitleOrientation(which, axis);
            data.setFormulaOrText(title, false);
            this.notifyChanged();
        } finally {
            this.endUpdate();
        }
    }

    public void setAxisTitleLocal(short which, int axis, String title) throws ChartException {
        this.beginUpdate();
        try {
            CalcData data = this.getAxisTitleData(which, axis);
            this.fixAxisTitleOrientation(which, axis);
            data.setFormulaOrText(title, true);
            this.notifyChanged();
        } finally {
            this.endUpdate();
        }
    }

    /**
     * With flags true, true, true, multi-level areas and regions are accepted, and text that does
     * not parse clears the category formula instead of throwing. The first series' formula is then
     * copied to every other series.
     */
    public void setCategoryFormula(String series) throws ChartException, InvalidOperationException {
        this.checkNoXValues();
        this.beginUpdate();
        this.categoryData().setFormulaString(series, false, true, true, true);
        this.propagateCategoryFormula();
        this.notifyChanged();
        this.endUpdate();
    }

    public void setCategoryFormulaLocal(String series) throws ChartException, InvalidOperationException {
        this.checkNoXValues();
        this.beginUpdate();
        this.categoryData().setFormulaString(series, true, true, true, true);
        this.propagateCategoryFormula();
        this.notifyChanged();
        this.endUpdate();
    }

    /**
     * Rebuilds every series from the range, using flag as the orientation when the range is split.
     * Range text that does not parse or evaluate to a region changes nothing and does not throw.
     */
    public void setLinkRange(String range, boolean flag) throws ChartException {
        this.beginUpdate();
        this.applyLinkRange(range, flag, false, false);
        this.notifyChanged();
        this.endUpdate();
    }

    public void setLinkRangeLocal(String range, boolean flag) throws ChartException {
        this.beginUpdate();
        this.applyLinkRange(range, flag, true, false);
        this.notifyChanged();
        this.endUpdate();
    }

    /**
     * A name that parses to a cell or a single-level range becomes a formula; otherwise it is
     * stored as literal text.
     */
    public void setSeriesName(int series, String name) throws ChartException {
        this.checkSeriesIndex(series);
        this.beginUpdate();
        this.getSeriesData(series).getPoint(0).setFormulaOrText(name, false);
        this.notifyChanged();
        this.endUpdate();
    }

    public void setSeriesNameLocal(int series, String name) throws ChartException {
        this.checkSeriesIndex(series);
        this.beginUpdate();
        this.getSeriesData(series).getPoint(0).setFormulaOrText(name, true);
        this.notifyChanged();
        this.endUpdate();
    }

    public void setTitle(String text) throws ChartException {
        this.beginUpdate();
        this.titleData.setFormulaOrText(text, false);
        this.notifyChanged();
        this.endUpdate();
    }

    public void setTitleLocal(String text) throws ChartException {
        this.beginUpdate();
        this.titleData.setFormulaOrText(text, true);
        this.notifyChanged();
        this.endUpdate();
    }

    /**
     * With flags true, false, true, regions pass, but multi-level areas and regions are refused
     * with ChartException. Text that does not parse clears the X formula.
     */
    public void setSeriesXValueFormula(int series, String value) throws ChartException, InvalidOperationException {
        this.checkSeriesIndex(series);
        this.checkXValues();
        this.beginUpdate();
        this.getSeriesData(series).getPoint(2).setFormulaString(value, false, true, false, true);
        this.notifyChanged();
        this.endUpdate();
    }

    public void setSeriesXValueFormulaLocal(int series, String value) throws ChartException, InvalidOperationException {
        this.checkSeriesIndex(series);
        this.checkXValues();
        this.beginUpdate();
        this.getSeriesData(series).getPoint(2).setFormulaString(value, true, true, false, true);
        this.notifyChanged();
        this.endUpdate();
    }

    /**
     * With flags true, false, false, text that does not parse throws eBadFormula instead of
     * clearing the Y values, unlike the X and size setters.
     */
    public void setSeriesYValueFormula(int series, String value) throws ChartException {
        this.checkSeriesIndex(series);
        this.beginUpdate();
        try {
            this.getSeriesData(series).getPoint(1).setFormulaString(value, false, true, false, false);
            this.notifyChanged();
        } finally {
            this.endUpdate();
        }
    }

    public void setSeriesYValueFormulaLocal(int series, String value) throws ChartException {
        this.checkSeriesIndex(series);
        this.beginUpdate();
        try {
            this.getSeriesData(series).getPoint(1).setFormulaString(value, true, true, false, false);
            this.notifyChanged();
        } finally {
            this.endUpdate();
        }
    }

    /**
     * Uses the same validation flags as the X value setter, applied to slot 3.
     */
    public void setSeriesSizeValueFormula(int series, String value) throws ChartException, InvalidOperationException {
        this.checkSeriesIndex(series);
        this.checkSizeValues();
        this.beginUpdate();
        this.getSeriesData(series).getPoint(3).setFormulaString(value, false, true, false, true);
        this.notifyChanged();
        this.endUpdate();
    }

    public void setSeriesSizeValueFormulaLocal(int series, String value) throws ChartException, InvalidOperationException {
        this.checkSeriesIndex(series);
        this.checkSizeValues();
        this.beginUpdate();
        this.getSeriesData(series).getPoint(3).setFormulaString(value, true, true, false, true);
        this.notifyChanged();
        this.endUpdate();
    }

    public void setDefaults() throws CellException {
        this.chart().chartWizard(393216);
    }

    /**
     * Fills array with one Array of CellValue per category level. Multi-level categories are laid
     * out in the orientation that preferColumns picks, and a single level is sized to the chart's
     * category display count.
     */
    public void getAxisScaleCategoryValues(Array array) {
        RangeValue value = this.categoryData().value;
        int dataPointCount = this.chart().getCategoryDisplayValueCount();
        if (value.isMultipleLevels(this.m_fcChart.plotVisibleValuesOnly)) {
            value.getMultiLevelDataPoints(array, dataPointCount, this.preferColumns(), this.m_fcChart.plotVisibleValuesOnly);

            // drop levels without any value, keeping at least one level
            for(int data = array.getSize(); data-- > 0 && array.getSize() > 1; ) {
                Array data1 = (Array)array.getObject(data);
                boolean isEmpty = true;

                // A level counts as empty only when every one of its first dataPointCount entries
                // is null or empty. The scan stops at the first value it finds.
                for(int i = dataPointCount; i-- > 0; ) {
                    CellValue point = (CellValue)data1.getObject(i);
                    if (point != null && !point.isEmpty()) {
                        isEmpty = false;
                        break;
                    }
                }

                if (isEmpty) {
                    // The outer loop counts down, so deleting the current level does not shift the
                    // lower indices it still has to visit.
                    array.delete(data, 1);
                }
            }
        } else {
            // When the category value is empty, each slot gets getDataPoint of the enclosing
            // object for that index, so the axis still gets one label per point.
            boolean emptyCategories = value.isEmpty();
            this.setArrayOfArrays(array, valueClass == null ? (valueClass = classForName("com.mirafen.util.CellValue")) : valueClass, 1);
            Array values = (Array)array.getObject(0);
            // The loop fills the slots from the last index down to 0. With a count of 0 the level
            // stays empty.
            values.setSize(dataPointCount, true);

            while(dataPointCount-- > 0) {
                CellValue point = emptyCategories ? this.getDataPoint(dataPointCount) : value.getDataPoint(dataPointCount, this.m_fcChart.plotVisibleValuesOnly, false);
                values.setObject(dataPointCount, point);
            }

        }
    }

    /**
     * A which of 0 gives the X title's first point and 2 gives null. Any other which reads the
     * value-axis entry for axis, growing yAxisData when axis is past its end.
     */
    public CellValue getAxisTitleValue(short which, int axis) {
        switch(which) {
        case 0:
            return this.xAxisTitleData.getDataPoint(0);
        case 2:
            return null;
        default:
            return this.getYAxisData(axis).getDataPoint(0);
        }
    }

    public CellValue getDataPointValue(int series, int point, int value) {
        return this.getSeries(series).getValueAt(point, value + 1);
    }

    /**
     * Counts the points of the Y slot, honouring plotVisibleValuesOnly.
     */
    public int getDataPointCount(int series) {
        return this.getSeries(series).getDataPointCount3(1);
    }

    public int getSeriesCount() {
        return this.seriesList.getSize();
    }

    /**
     * Reads the first point of the name slot with plotVisibleValuesOnly ignored.
     */
    public CellValue getSeriesNameValue(int series) {
        return this.getSeries(series).getFirstValue();
    }

    public CellValue getTitleValue() {
        return this.titleData.getDataPoint(0);
    }

    public boolean isDataSeriesVisible(int series) {
        return this.getSeries(series).isVisible();
    }

    /**
     * A null title leaves the holder with no formula and an empty value. When which or axis is
     * invalid, the call changes nothing.
     */
    public void deleteAxisTitle(short which, int axis) {
        try {
            this.setAxisTitle(which, axis, null);
        } catch (Exception e) {
        }

    }

    /**
     * Unlike removeSeries, this method checks neither the index nor the one-series minimum.
     */
    public void deleteSeries(int series) {
        int count = this.getSeriesCount();

        // Names that equal the default for their current index are emptied first, because the
        // following series shift down one place and that text would no longer match. A recalc with
        // defaults then fills empty names from the new indices.
        for(int i = 0; i < count; ++i) {
            SeriesData name = this.getSeries(i);
            if (name.isDefaultName(i)) {
                name.getValue2(0).setEmpty();
            }
        }

        this.seriesList.delete(series, 1);
        this.seriesList.shrink();
        // The plot is given the deleted index so that its per-series data stays aligned with
        // seriesList.
        this.plot().removeSeriesFromID(series);
        this.notifyChanged();
    }

    public void deleteTitle() {
        try {
            this.setTitle(null);
        } catch (Exception e) {
        }

    }

    public void validateData() {
        if (this.dataDirty) {
            if (this.hasGeneralData()) {
                Region region = new Region();
                Region region2 = new Region();
                // The region is read before and after recalc. Only a link range that moved or
                // changed size triggers a rebuild, and a rebuild that fails because the region has
                // no areas leaves no series.
                this.generalData.value.getRegion(region);
                this.generalData.recalc();
                this.generalData.value.getRegion(region2);
                if (!region.equals(region2) && !this.buildSeries(region2.m_sheet, region2, false)) {
                    this.seriesList.setSize(0, false);
                }
            }

            // recalcAll(true) also fills empty names with defaults and recomputes the value type
            // of the category slots.
            this.recalcAll(true);
            this.dataDirty = false;
        }

    }

    /**
     * A which of 0 with axis 0 gives the X title, and 2 with axis 0 gives the depth title. A which
     * of 1 gives the value-axis title for an axis below the plot's Y axis count; an axis outside
     * that range throws eGeneric.
     */
    CalcData getAxisTitleData(short which, int axis) throws ChartException {
        switch(which) {
        case 0:
            if (axis == 0) {
                return this.xAxisTitleData;
            }
        case 2:
            if (axis == 0) {
                return this.depthAxisTitleData;
            }
        case 1:
            if (axis >= 0 && axis < this.plot().getYAxisCount()) {
                return this.getYAxisData(axis);
            } else {
                throw new ChartException(ChartException.eGeneric);
            }
        default:
            throw new ChartException(ChartException.eGeneric);
        }
    }

    /**
     * Only a vertical axis whose title is not yet visible gets orientation type 2 with auto
     * orientation turned off. A title that is already visible keeps its text style.
     */
    void fixAxisTitleOrientation(short which, int axis) {
        Axis impl = this.plot().getAxisImpl(which, axis);
        if (impl.isVertical() && !impl.m_title.isVisible()) {
            CellTextFormat textStyle = impl.m_title.m_textStyle;
            textStyle.setOrientationAuto(false);
            textStyle.setOrientationType(2);
        }
    }

    /**
     * Same result as getSeries, but throws eGeneric for an index outside 0 to getSeriesCount minus
     * 1.
     */
    public SeriesData getSeriesData(int series) throws ChartException {
        this.checkSeriesIndex(series);
        return this.getSeries(series);
    }

    /**
     * Category formulas and X value formulas exclude each other. These guards use hasXValues and
     * hasSizeValues from the base class to decide which getters and setters may run.
     */
    void checkNoXValues() throws InvalidOperationException {
        if (this.hasXValues()) {
            throw new InvalidOperationException();
        }
    }

    void checkSizeValues() throws InvalidOperationException {
        if (!this.hasSizeValues()) {
            throw new InvalidOperationException();
        }
    }

    void checkXValues() throws InvalidOperationException {
        if (!this.hasXValues()) {
            throw new InvalidOperationException();
        }
    }

    void checkSeriesIndex(int series) throws ChartException {
        if (series < 0 || series >= this.getSeriesCount()) {
            throw new ChartException(ChartException.eGeneric);
        }
    }

    /**
     * Passes initDefaults true, so the orientation is chosen from the shape of the selection.
     */
    public void parseSelection(Selection selection) {
        this.buildSeries(this.sheet(), selection, true);
        this.notifyChanged();
    }

    public DataSource getDataSource() {
        return super.getDataSource();
    }

    /**
     * Builds a reference formula to area on sheet, resolved against that sheet's workbook.
     */
    Formula createAreaFormula(Sheet sheet, TArea area) {
        return this.formulaEngine().areaToFormula(sheet, sheet.m_book, area);
    }

    /**
     * Both values must be on the same sheet. Kind 0 compares data point counts. Kind 1 is true
     * when rangeValue starts exactly one row above first in the same column, and kind 2 when it
     * starts one column to its left in the same row; kinds 1 and 2 compare only the top-left
     * corners.
     */
    boolean isCompatible(RangeValue rangeValue, RangeValue first, short kind) {
        if (rangeValue.getSheet() != first.getSheet()) {
            return false;
        }
        switch(kind) {
        case 0:
            return rangeValue.getDataPointCount(this.m_fcChart.plotVisibleValuesOnly, false) == first.getDataPointCount(this.m_fcChart.plotVisibleValuesOnly, false);
        case 1:
            return rangeValue.getRow1() == first.getRow1() - 1 && rangeValue.getCol1() == first.getCol1();
        case 2:
            return rangeValue.getCol1() == first.getCol1() - 1 && rangeValue.getRow1() == first.getRow1();
        default:
            return false;
        }
    }

    SeriesData newSeriesData() {
        return this.new SeriesData();
    }

    /**
     * After a delete, i is decremented so the slot the next series shifted into is checked again;
     * a run of null entries is therefore removed completely.
     */
    void removeNullSeries() {
        for(int i = 0; i < this.getSeriesCount(); ++i) {
            if (this.getSeries(i) == null) {
                this.seriesList.delete(i--, 1);
            }
        }

    }

    /**
     * The Local methods pass true and get the workbook's basic locale info. False asks for it with
     * a fixed flag value.
     */
    LocaleInfo localeInfo(boolean loadHighestProperty) {
        CellGroup lockableGroup = this.getWorkbook();
        return loadHighestProperty ? lockableGroup.getBasicLocaleInfo() : lockableGroup.getBasicLocaleInfo(536870912);
    }

    /**
     * Categories are the X slot of series 0; propagateCategoryFormula copies that formula to the
     * other series.
     */
    CalcData categoryData() {
        return this.firstSeries().getPoint(2);
    }

    SeriesData firstSeries() {
        return this.getSeries(0);
    }

    /**
     * getFormula, getFormulaContainer and getFormulaCount must walk the same entries in the same
     * order: general data, title, X axis title, depth axis title, value-axis data from the last
     * index down, then series from the last down with slots 3 to 0 each. Only entries that hold a
     * formula take an index, so index 0 is the general formula when one exists and the title
     * formula otherwise. Changing the order or the skip rule in one method alone mismatches
     * indices across the three.
     */
    public Formula getFormula(int defaultFormulaIndex) {
        // formulaIndex++ compares before it increments, so each entry holding a formula both tests
        // the current index and advances it. Example: with no general data, a title formula and an
        // X title formula, index 0 gives the title and index 1 the X title.
        int formulaIndex = 0;
        if (this.hasGeneralData() && formulaIndex++ == defaultFormulaIndex) {
            return this.generalData.formula;
        } else if (this.titleData.hasFormula() && formulaIndex++ == defaultFormulaIndex) {
            return this.titleData.formula;
        } else if (this.xAxisTitleData.hasFormula() && formulaIndex++ == defaultFormulaIndex) {
            return this.xAxisTitleData.formula;
        } else if (this.depthAxisTitleData.hasFormula() && formulaIndex++ == defaultFormulaIndex) {
            return this.depthAxisTitleData.formula;
        } else {
            int dataCount;
            // Value-axis entries without a formula are skipped and take no index.
            for(dataCount = this.yAxisData.getSize(); dataCount-- > 0; ) {
                CalcData data = this.getYAxisData(dataCount);
                Formula formula = data.formula;
                if (formula != null && formulaIndex++ == defaultFormulaIndex) {
                    return formula;
                }
            }

            dataCount = this.getSeriesCount();

            // The labelled loops walk the series from the last down. An index at or past the
            // number of formulas falls through to the null return.
            label70:
            while(true) {
                while(true) {
                    if (dataCount-- <= 0) {
                        break label70;
                    }

                    SeriesData series = this.getSeries(dataCount);
                    int pointCount2 = series.getPointCount();

                    while(pointCount2-- > 0) {
                        Formula formula2 = series.getFormula2(pointCount2);
                        if (formula2 != null) {
                            if (formulaIndex == defaultFormulaIndex) {
                                return formula2;
                            }

                            ++formulaIndex;
                        }
                    }
                }
            }

            return null;
        }
    }

    /**
     * Returns the holder at the same position getFormula would use for this index; the
     * enumeration order must stay identical to getFormula and getFormulaCount.
     */
    public FormulaContainer getFormulaContainer(int defaultFormulaIndex) {
        // Returns the CalcData itself, so a caller can replace its formula through
        // FormulaContainer.swapFormula.
        int formulaIndex = 0;
        if (this.hasGeneralData() && formulaIndex++ == defaultFormulaIndex) {
            return this.generalData;
        } else if (this.titleData.hasFormula() && formulaIndex++ == defaultFormulaIndex) {
            return this.titleData;
        } else if (this.xAxisTitleData.hasFormula() && formulaIndex++ == defaultFormulaIndex) {
            return this.xAxisTitleData;
        } else if (this.depthAxisTitleData.hasFormula() && formulaIndex++ == defaultFormulaIndex) {
            return this.depthAxisTitleData;
        } else {
            int dataCount;
            for(dataCount = this.yAxisData.getSize(); dataCount-- > 0; ) {
                CalcData data = this.getYAxisData(dataCount);
                if (data.hasFormula() && formulaIndex++ == defaultFormulaIndex) {
                    return data;
                }
            }

            dataCount = this.getSeriesCount();

            label75:
            while(true) {
                while(true) {
                    if (dataCount-- <= 0) {
                        break label75;
                    }

                    SeriesData series = this.getSeries(dataCount);
                    int pointCount2 = series.getPointCount();

                    while(pointCount2-- > 0) {
                        // hasFormula here and the non-null test on getFormula2 in the other two
                        // methods read the same field, which keeps all three indices in step.
                        CalcData point = series.getPoint(pointCount2);
                        if (point.hasFormula()) {
                            if (formulaIndex == defaultFormulaIndex) {
                                return point;
                            }

                            ++formulaIndex;
                        }
                    }
                }
            }

            return null;
        }
    }

    /**
     * The total must equal the number of indices getFormula and getFormulaContainer can resolve;
     * valid indices run from 0 to this count minus 1.
     */
    public int getFormulaCount() {
        int formulaCount = 0;
        if (this.hasGeneralData()) {
            ++formulaCount;
        }

        if (this.titleData.hasFormula()) {
            ++formulaCount;
        }

        if (this.xAxisTitleData.hasFormula()) {
            ++formulaCount;
        }

        if (this.depthAxisTitleData.hasFormula()) {
            ++formulaCount;
        }

        int dataCount;
        // The loop body is empty; the update clause adds 1 for each value-axis entry that has a
        // formula.
        for(dataCount = this.yAxisData.getSize(); dataCount-- > 0; formulaCount += this.getYAxisData(dataCount).hasFormula() ? 1 : 0) {
            ;
        }

        dataCount = this.getSeriesCount();

        label62:
        while(true) {
            while(true) {
                if (dataCount-- <= 0) {
                    break label62;
                }

                SeriesData series = this.getSeries(dataCount);
                int pointCount2 = series.getPointCount();

                while(pointCount2-- > 0) {
                    if (series.getFormula2(pointCount2) != null) {
                        ++formulaCount;
                    }
                }
            }
        }

        return formulaCount;
    }

    /**
     * Returns the link formula's text when one is kept. Otherwise it tries to merge the series
     * back into one rectangle, and returns null as soon as a series is not adjacent to the
     * previous one, or has a name that is neither a single cell nor its default name.
     */
    public String buildFormulaText(boolean loadHighestProperty) {
        if (this.hasGeneralData()) {
            return this.generalData.getText(loadHighestProperty);
        } else {
            // validateData runs first so the adjacency checks compare current point counts.
            this.validateData();
            TArea newArea = new TArea();
            RangeValue prev = null;
            Sheet sheet = this.sheet();
            boolean seriesInRows = this.seriesInRows;
            int seriesCount = this.getSeriesCount();

            for(int series = 0; series < seriesCount; ++series) {
                SeriesData seriesData = this.getSeries(series);
                // While X values are on, the layout can be written as one range only when no
                // series has an X or size formula.
                if (this.hasXValues() && (seriesData.getFormula2(2) != null || seriesData.getFormula2(3) != null)) {
                    return null;
                }

                RangeValue value = seriesData.getValue2(1);
                if (!value.isCell() && !value.isArea()) {
                    return null;
                }

                // Example: series 0 has Y values in B2:B5 and name B1, and series 1 has Y values
                // in C2:C5 and name C1. Series 0 gives B2:B5, and name B1 moves row1 up to B1:B5.
                // Series 1 starts one column right of B2, so col2 grows to C, giving B1:C5 with
                // seriesInRows false.
                if (series == 0) {
                    value.getArea(newArea);
                    sheet = value.getSheet();
                    // A single cell, or a range at least as wide as it is tall, starts as a row
                    // series; the checks that follow may overwrite this.
                    seriesInRows = value.isCell() || value.getRowCount() <= value.getColCount();
                    // A category formula on series 0 must cover as many points as the values and
                    // sit directly above them (rows) or directly left of them (columns). The area
                    // then grows by that row or column.
                    if (!this.hasXValues() && seriesData.getFormula2(2) != null) {
                        RangeValue other = seriesData.getValue2(2);
                        if (!other.isCell() && !other.isArea()) {
                            return null;
                        }

                        if (!this.isCompatible(other, value, (short) 0)) {
                            return null;
                        }

                        if (this.isCompatible(other, value, (short) 1)) {
                            newArea.setRow1(newArea.getRow1() - 1);
                            seriesInRows = true;
                        } else {
                            if (!this.isCompatible(other, value, (short) 2)) {
                                return null;
                            }

                            newArea.setCol1(newArea.getCol1() - 1);
                            seriesInRows = false;
                        }
                    }
                } else {
                    // Each later series must match the previous one in point count and start one
                    // row below it or one column right of it, which grows the bottom or right edge
                    // of the area.
                    if (!this.isCompatible(prev, value, (short) 0)) {
                        return null;
                    }

                    if (this.isCompatible(prev, value, (short) 1)) {
                        newArea.setRow2(newArea.getRow2() + 1);
                        seriesInRows = true;
                    } else {
                        if (!this.isCompatible(prev, value, (short) 2)) {
                            return null;
                        }

                        newArea.setCol2(newArea.getCol2() + 1);
                        seriesInRows = false;
                    }
                }

                // A name must be a single cell directly above or left of the values, and only
                // series 0 widens the area for it. A name above means series in columns, and a
                // name to the left means series in rows.
                if (seriesData.getFormula2(0) != null) {
                    RangeValue value2 = seriesData.getValue2(0);
                    if (!value2.isCell()) {
                        return null;
                    }

                    if (this.isCompatible(value2, value, (short) 1)) {
                        if (series == 0) {
                            newArea.setRow1(newArea.getRow1() - 1);
                        }

                        seriesInRows = false;
                    } else {
                        if (!this.isCompatible(value2, value, (short) 2)) {
                            return null;
                        }

                        if (series == 0) {
                            newArea.setCol1(newArea.getCol1() - 1);
                        }

                        seriesInRows = true;
                    }
                } else if (!seriesData.isDefaultName(series)) {
                    return null;
                }

                prev = value;
            }

            // The derived orientation replaces seriesInRows even though the method only returns
            // text.
            this.seriesInRows = seriesInRows;
            Formula formula = this.createAreaFormula(sheet, newArea);
            return this.unparseFormula(formula, loadHighestProperty).toString();
        }
    }

    public SeriesData getSeries(int series) {
        return (SeriesData)this.seriesList.getObject(series);
    }

    /**
     * Reading past the end grows the list with empty CalcData entries, which have no formula and
     * so add nothing to getFormulaCount.
     */
    CalcData getYAxisData(int axis) {
        if (axis >= this.yAxisData.getSize()) {
            this.ensureYAxisDataCount(axis + 1);
        }

        return (CalcData)this.yAxisData.getObject(axis);
    }

    /**
     * Counts the Y ranges, and each area of a Y region, that are wider than tall against those
     * that are taller than wide; square ranges and single cells count for neither. A tie,
     * including the case with no ranges at all, returns true.
     */
    boolean preferColumns() {
        int seriesCount = this.getSeriesCount();
        int col = 0;
        int row = 0;

        for(int s = 0; s < seriesCount; ++s) {
            RangeValue rangeValue = this.getSeries(s).getValue2(1);
            if (rangeValue.isArea()) {
                int rowCount = rangeValue.getRowCount();
                int colCount = rangeValue.getColCount();
                if (colCount > rowCount) {
                    ++col;
                } else if (rowCount > colCount) {
                    ++row;
                }
            } else if (rangeValue.isRegion()) {
                Region region = rangeValue.getRegion();
                int areaCount = region.getAreaCount();

                for(int a = 0; a < areaCount; ++a) {
                    TArea area = region.getArea(a);
                    int rowCount = area.getNrRows();
                    int colCount = area.getNrCols();
                    if (colCount > rowCount) {
                        ++col;
                    } else if (rowCount > colCount) {
                        ++row;
                    }
                }
            }
        }

        return col >= row;
    }

    // A cell can serve as a label unless it is missing or holds a number whose value format type is neither 3 nor 4.
    boolean isLabelCell(SheetCell value) {
        if (value == null) {
            return false;
        } else {
            if (value.isNumber()) {
                short formatType = value.getValueFormat().getType();
                if (formatType != 3 && formatType != 4) {
                    return false;
                }
            }

            return true;
        }
    }

    boolean hasGeneralData() {
        return this.generalData.hasFormula();
    }

    /**
     * An area larger than getMaxDataPointCountAllowed in either direction counts as labels without
     * any cell being read. Otherwise every cell must pass isLabelCell, so a single null cell rules
     * the area out.
     */
    boolean isLabelArea(TArea area, Sheet sheet) {
        int colCount = area.getNrCols();
        int rowCount = area.getNrRows();
        int max = this.chart().getMaxDataPointCountAllowed();
        if (colCount <= max && rowCount <= max) {
            for(int col = 0; col < colCount; ++col) {
                for(int row = 0; row < rowCount; ++row) {
                    if (!this.isLabelCell(sheet.getCell(area.getRow1() + row, area.getCol1() + col))) {
                        return false;
                    }
                }
            }

            return true;
        } else {
            return true;
        }
    }

    /**
     * Evaluates against this chart's sheet with row and column 0 as the origin.
     */
    RangeValue evaluateFormula(Formula formula) {
        return this.formulaEngine().evaluate(formula, this.sheet(), 0, 0, false);
    }

    /** A range text that does not parse gives null. */
    Formula parseFormula(String formula, boolean localized) throws ChartException {
        try {
            return this.formulaEngine().parse(formula, this.calcContext(), this.sheet(), 0, 0, 3211264, null, this.localeInfo(localized));
        } catch (com.mirafen.ss.FormulaParseException e) {
            return null;
        }
    }

    /**
     * Returns false only for a selection with no areas, and leaves the series untouched in that
     * case. Otherwise it replaces every series with one addSeriesFromArea call per area; only the
     * first area creates a category formula, and later areas reuse the one from series 0.
     */
    boolean buildSeries(Sheet sheet, AreaSet selection, boolean initDefaults) {
        boolean success = false;
        int areaCount = selection.getAreaCount();
        if (areaCount > 0) {
            this.calcContext().checkRecalc();
            this.seriesList.setSize(0, false);

            for(int seriesIndex = 0; seriesIndex < areaCount; ++seriesIndex) {
                this.addSeriesFromArea(sheet, selection.getAreaConst(seriesIndex), seriesIndex == 0, initDefaults);
            }

            // The values must be evaluated here, because the compatibility check below compares
            // data point counts.
            this.recalcAll(false);
            // A label-only series is turned into categories only when there are no X values and no
            // category formula, and every series has the same point count as its neighbour. The
            // first such series is removed, and its Y formula becomes slot 2 of each remaining
            // series.
            if (!this.hasXValues() && this.firstSeries().getFormula2(2) == null) {
                int seriesCount = this.getSeriesCount();
                if (seriesCount > 1) {
                    boolean seriesRow = true;

                    for(int firstSeries = 1; firstSeries < seriesCount; ++firstSeries) {
                        if (!this.isCompatible(this.getSeries(firstSeries).getValue2(1), this.getSeries(firstSeries - 1).getValue2(1), (short)0)) {
                            seriesRow = false;
                            break;
                        }
                    }

                    if (seriesRow) {
                        for(int index = 0; index < seriesCount; ++index) {
                            SeriesData data = this.getSeries(index);
                            RangeValue rangeValue = data.getValue2(1);
                            TArea newArea = new TArea();
                            rangeValue.getArea(newArea);
                            // a series holding only labels becomes the X values of the remaining series
                            if (this.isLabelArea(newArea, sheet)) {
                                // The formula is read before the delete, and seriesCount is read
                                // again so the loop covers only the remaining series.
                                Formula formula = data.getFormula2(1);
                                this.seriesList.delete(index, 1);
                                seriesCount = this.getSeriesCount();

                                for(int i = 0; i < seriesCount; ++i) {
                                    this.getSeries(i).setFormulaAt(2, formula);
                                }
                                break;
                            }
                        }
                    }
                }
            }

            this.seriesList.shrink();
            success = true;
        }

        return success;
    }

    // Adds one series per row or column of the area; a leading label row or column supplies series names and categories.
    void addSeriesFromArea(Sheet sheet, TAreaConst areaConst, boolean forceHeader, boolean initDefaults) {
        TArea area = new TArea(areaConst);
        // Whole rows or whole columns are clipped to the sheet's active range, and an area outside
        // it adds no series. The first such area also sets the orientation: whole columns give
        // series in columns.
        boolean wholeRow = area.isWholeRows();
        boolean wholeCol = area.isWholeCols();
        if (wholeRow || wholeCol) {
            TArea activeRange = new TArea();
            sheet.getActiveRange(activeRange);
            if (!area.intersect(activeRange)) {
                return;
            }

            if (initDefaults) {
                initDefaults = false;
                this.seriesInRows = !wholeCol;
            }
        }

        TArea area2 = null;
        TArea area1 = null;
        TArea seriesArea;
        if (!area.isSingleCell()) {
            boolean firstRowLabels = false;
            boolean firstColLabels = false;
            boolean multipleRows = area.getNrRows() > 1;
            boolean multipleCols = area.getNrCols() > 1;
            // When the corner cell is not empty, a two-dimensional area has a label row if its
            // top-right cell is a label, and a label column if its bottom-left cell is; a single
            // row or column tests only the corner cell. An empty corner assumes both a label row
            // and a label column wherever the area spans more than one.
            SheetCell firstCell = sheet.getCell(area.getRow1(), area.getCol1());
            if (firstCell != null && !firstCell.isEmpty()) {
                if (multipleCols) {
                    if (multipleRows) {
                        firstRowLabels = this.isLabelCell(sheet.getCell(area.getRow1(), area.getCol2()));
                        firstColLabels = this.isLabelCell(sheet.getCell(area.getRow2(), area.getCol1()));
                    } else {
                        firstColLabels = this.isLabelCell(firstCell);
                    }
                } else {
                    firstRowLabels = this.isLabelCell(firstCell);
                }
            } else {
                firstColLabels = multipleCols;
                firstRowLabels = multipleRows;
            }

            // area2 becomes the label column below any header row, and area1 the label row right
            // of any label column; area shrinks to the values alone. Example: A1:C4 with an empty
            // A1 gives area2 A2:A4, area1 B1:C1 and values B2:C4.
            if (firstColLabels) {
                if (firstRowLabels) {
                    area2 = new TArea(area.getRow1() + 1, area.getCol1(), area.getRow2(), area.getCol1());
                    area1 = new TArea(area.getRow1(), area.getCol1() + 1, area.getRow1(), area.getCol2());
                    area.setRow1(area.getRow1() + 1);
                    area.setCol1(area.getCol1() + 1);
                } else {
                    area2 = new TArea(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol1());
                    area.setCol1(area.getCol1() + 1);
                }
            } else if (firstRowLabels) {
                area1 = new TArea(area.getRow1(), area.getCol1(), area.getRow1(), area.getCol2());
                area.setRow1(area.getRow1() + 1);
            }
        }

        int nrCols = area.getNrCols();
        int nrRows = area.getNrRows();
        // With initDefaults, the series run along rows when the values are no taller than wide.
        // For B2:C4, three rows against two columns gives columns: series B2:B4 and C2:C4, named
        // by B1 and C1, with categories A2:A4.
        if (initDefaults) {
            this.seriesInRows = nrRows <= nrCols;
        }

        // In row mode the label column supplies names and the label row supplies categories, so
        // the two areas are swapped and the loop counts rows.
        if (this.seriesInRows) {
            seriesArea = area2;
            area2 = area1;
            area1 = seriesArea;
            nrCols = nrRows;
        }

        seriesArea = new TArea();

        for(int i = 0; i < nrCols; ++i) {
            SeriesData data = this.newSeriesData();
            this.seriesList.add(data);
            if (this.seriesInRows) {
                seriesArea.set(area.getRow1() + i, area.getCol1(), area.getRow1() + i, area.getCol2());
            } else {
                seriesArea.set(area.getRow1(), area.getCol1() + i, area.getRow2(), area.getCol1() + i);
            }

            data.setFormulaAt(1, this.createAreaFormula(sheet, seriesArea));
            int row;
            int col;
            if (area1 != null) {
                row = area1.getRow1();
                col = area1.getCol1();
                if (this.seriesInRows) {
                    row += i;
                } else {
                    col += i;
                }

                // seriesArea is reused and set to the single name cell at offset i along the label
                // row or column.
                seriesArea.set(row, col);
                data.setFormulaAt(0, this.createAreaFormula(sheet, seriesArea));
            }

            if (area2 != null) {
                Formula formula;
                // Only the first area builds a category formula; series from later areas share the
                // Formula object of series 0.
                if (forceHeader) {
                    formula = this.createAreaFormula(sheet, area2);
                } else {
                    formula = this.firstSeries().getFormula2(2);
                }

                data.setFormulaAt(2, formula);
            }
        }

    }

    /**
     * Only notifies listeners; re-evaluation is left to validateData and updateSeries.
     */
    public void recalc() {
        this.notifyChanged();
    }

    /**
     * The titles and value-axis titles are evaluated first, then the series. initDefaults is
     * passed down to fill empty names and recompute the value type of the category slots.
     */
    void recalcAll(boolean initDefaults) {
        this.titleData.recalc();
        this.xAxisTitleData.recalc();
        this.depthAxisTitleData.recalc();
        int count = this.yAxisData.getSize();

        for(int name = 0; name < count; ++name) {
            this.getYAxisData(name).recalc();
        }

        this.recalcSeries(this.seriesList, initDefaults);
    }

    void recalcSeries(Array seriesArray, boolean initDefaults) {
        int size = seriesArray.getSize();

        for(int series = 0; series < size; ++series) {
            SeriesData point = (SeriesData)seriesArray.getObject(series);
            point.recalc(initDefaults, series);
        }

    }

    /**
     * Any ChartException raised here ends the call with the series and orientation as they were.
     * The requested orientation is set before buildSeries because addSeriesFromArea reads it, and
     * it is restored if the build fails. generalData keeps the formula only when addToUndo is
     * true, and both public setters pass false.
     */
    void applyLinkRange(String area, boolean seriesInRows, boolean loadHighestProperty, boolean addToUndo) throws ChartException {
        try {
            Formula formula = this.parseFormula(area, loadHighestProperty);
            if (formula == null) {
                throw new ChartException(ChartException.eGeneric);
            } else {
                RangeValue value = this.evaluateFormula(formula);
                Region region = new Region();
                if (!value.getRegion(region)) {
                    throw new ChartException(ChartException.eGeneric);
                } else {
                    boolean oldSeriesInRows = this.seriesInRows;
                    this.seriesInRows = seriesInRows;
                    if (this.buildSeries(region.m_sheet, region, false)) {
                        this.generalData.setFormula(addToUndo ? formula : null);
                        this.generalData.recalc();
                    } else {
                        this.seriesInRows = oldSeriesInRows;
                    }
                }
            }
        } catch (ChartException e) {
        }
    }

    /**
     * Stores series at index count when that slot is past the end or holds null; when the slot is
     * occupied, the series goes to the end instead. Example: with 3 series and slot 1 occupied,
     * the call recurses with index 3, grows the list to 4 and stores the series there.
     */
    void setSeries(SeriesData series, int count) {
        int index = this.getSeriesCount();
        if (count >= index) {
            this.seriesList.setSize(count + 1, true);
            this.seriesList.setObject(count, series);
        } else {
            SeriesData existing = this.getSeries(count);
            if (existing == null) {
                this.seriesList.setObject(count, series);
            } else {
                this.setSeries(series, index);
            }
        }

    }

    /**
     * Resizes the list to exactly count. Only slots added by the resize get a new CalcData, and a
     * smaller count drops the trailing entries.
     */
    void ensureYAxisDataCount(int count) {
        int size = this.yAxisData.getSize();
        if (size != count) {
            this.yAxisData.setSize(count, true);

            for(int i = size; i < count; ++i) {
                this.yAxisData.setObject(i, this.new CalcData());
            }
        }

    }

    /**
     * Every other series gets the same Formula object, and setFormula empties their values until
     * the next recalc.
     */
    void propagateCategoryFormula() {
        int seriesCount = this.getSeriesCount();
        Formula formula1 = this.firstSeries().getFormula2(2);

        for(int i = 1; i < seriesCount; ++i) {
            this.getSeries(i).getPoint(2).setFormula(formula1);
        }

    }

    /**
     * A null formula gives null, which the getters pass on as meaning there is no formula text.
     */
    CharBuffer unparseFormula(Formula formula, boolean loadHighestProperty) {
        return formula != null ? this.formulaEngine().unparse(formula, this.calcContext(), null, 0, 0, this.localeInfo(loadHighestProperty)) : null;
    }

    /**
     * A valueType of 1 reads as numeric and any other value as text; updateValueType sets 3 when a
     * slot holds text.
     */
    public String getValueType(int series, int value) {
        return this.getSeries(series).getPoint(value).valueType == 1 ? "numeric" : "text";
    }

    /** The series take their values from their formulas again, as after a chart file was read. */
    public void updateSeries() {
        // recalcAll(false) evaluates everything again without filling default names.
        this.beginUpdate();
        this.recalcAll(false);
        this.notifyChanged();
        this.endUpdate();
    }

    /** Readies the values for writing the chart to a file. */
    public void prepare() {
        this.beginUpdate();
        this.validateData();
        this.endUpdate();
    }

    /** The axis titles as a chart file sets them. */
    public AxisTitles getAxisTitles() {
        return new AxisTitles();
    }

    /** Sets an axis title as literal text, or as a formula (a cell reference), as a chart file gives it. */
    public class AxisTitles {
        /**
         * Stores the text as a literal without parsing it. setAxisTitleAsFormula instead parses
         * through the outer setAxisTitle and also fixes the orientation.
         */
        public void setAxisTitle(short which, int axis, String text) throws ChartException {
            ChartRangeData.this.beginUpdate();
            try {
                ChartRangeData.this.getAxisTitleData(which, axis).setText(text);
                ChartRangeData.this.notifyChanged();
            } finally {
                ChartRangeData.this.endUpdate();
            }
        }

        public void setAxisTitleAsFormula(short which, int axis, String formula) throws ChartException {
            ChartRangeData.this.setAxisTitle(which, axis, formula);
        }
    }

    /**
     * Returns the read-only array only when the slot's value is an array; cell and range values
     * give null.
     */
    public ConstantArray getValueArray(int series, int point) {
        CalcData data = this.getSeries(series).getPoint(point);
        return data.value.isEitherArray() ? data.value.getROArray() : null;
    }

    /**
     * Creates the series on demand and parses with the localized locale info and all flags set, so
     * multi-level ranges are accepted. Text that does not parse clears the slot, and a value that
     * is rejected leaves the slot unchanged.
     */
    public void setValueFormula(int series, int point, String f) {
        try {
            this.getOrCreateSeries(series).getPoint(point).setFormulaString(f, true, true, true, true);
        } catch (ChartException e) {
        }
    }

    public void setValueText(int series, int point, String cs) {
        CalcData calcData = this.getOrCreateSeries(series).getPoint(point);
        calcData.setText(cs);
    }

    /**
     * A null entry at the index is replaced with a new SeriesData, and the list grows to index
     * plus 1 when the index is past its end.
     */
    private SeriesData getOrCreateSeries(int series) {
        Array seriesArray = this.seriesList;
        SeriesData data = (SeriesData)seriesArray.getObject(series);
        if (data == null) {
            data = this.newSeriesData();
            if (series >= seriesArray.getSize()) {
                seriesArray.setSize(series + 1, true);
            }

            seriesArray.setObject(series, data);
        }

        return data;
    }

    /**
     * A null array is ignored. Otherwise the array becomes the slot's formula without any
     * validation, and the value stays empty until a recalc.
     */
    public void setValueArray(int series, int point, ConstantArray a) throws CellException {
        if (a != null) {
            this.getOrCreateSeries(series).setFormulaAt(point, this.formulaEngine().arrayToFormula(a));
        }
    }

    /**
     * True only for a formula whose range spans more than one row and more than one column.
     */
    public boolean isMultiLevelFormula(int series, int point) {
        TArea area = new TArea();
        Formula formula = this.getSeries(series).getPoint(point).formula;
        if (formula != null) {
            formula.getRange(area);
        }

        return area.getNrCols() > 1 && area.getNrRows() > 1;
    }

    /**
     * Turns a missing class into NoClassDefFoundError, with the ClassNotFoundException kept as its
     * cause.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * One formula slot: formula is the source, and value holds either its last evaluated result or
     * literal text. valueType stays 1 until updateValueType finds text.
     */
    public class CalcData extends ObjectBase implements FormulaContainer {
        RangeValue value;
        Formula formula;
        short valueType;

        /**
         * The new node is created inside the ChartRangeData that getDstCopy returns for the
         * context, so that object becomes its outer instance.
         */
        public CopyableNode newInstance(UndoContext context) {
            return ((ChartRangeData)ChartRangeData.this.getDstCopy(context)).new CalcData();
        }

        /**
         * The formula is cloned with the context used as CopyInfo, and the evaluated value is
         * copied into this slot's existing value object.
         */
        public void copy(ArrayValue original, UndoContext context) {
            ChartRangeData.CalcData other = (ChartRangeData.CalcData)original;
            this.formula = other.hasFormula() ? other.formula.clone((com.mirafen.ss.CopyInfo)context) : null;
            this.value.copy(other.value);
        }

        /**
         * Scans at most getMaxDataPointCountAllowed points; for a slot with 10 points under a
         * larger limit, all 10 are read. The first text point sets the type to 3 and ends the
         * scan. Without a formula the type stays 1.
         */
        void updateValueType() {
            this.valueType = 1;
            if (this.hasFormula()) {
                int count = Math.min(ChartRangeData.this.chart().getMaxDataPointCountAllowed(), this.getDataPointCount2());

                for(int i = 0; i < count; ++i) {
                    CellValue value = this.getDataPoint(i);
                    if (value != null && value.isText()) {
                        this.valueType = 3;
                        break;
                    }
                }

            }
        }

        CellValue getDataPoint(int value) {
            return this.getDataPointFor(value, ChartRangeData.this.m_fcChart.plotVisibleValuesOnly);
        }

        CellValue getDataPointFor(int value, boolean plotVisibleValuesOnly) {
            return this.value.getDataPoint(value, plotVisibleValuesOnly, false);
        }

        int getDataPointCount2() {
            return this.value.getDataPointCount(ChartRangeData.this.m_fcChart.plotVisibleValuesOnly, false);
        }

        public String getText(boolean loadHighestProperty) {
            CharBuffer formula = ChartRangeData.this.unparseFormula(this.formula, loadHighestProperty);
            return formula != null ? formula.toString() : null;
        }

        String getDisplayText(boolean loadHighestProperty) {
            String text = this.getText(loadHighestProperty);
            if (text == null) {
                text = this.getPlainText();
            }

            return text;
        }

        String getPlainText() {
            CharBuffer text = new CharBuffer();
            this.value.getText(text);
            return text.toString();
        }

        boolean isDataPointVisible(int value) {
            return this.value.isDataPointVisible(value);
        }

        boolean hasFormula() {
            return this.formula != null;
        }

        /**
         * Literal text survives a recalc, while any other value without a formula is emptied.
         */
        void recalc() {
            if (this.hasFormula()) {
                this.value.copy(ChartRangeData.this.evaluateFormula(this.formula));
            } else if (!this.value.isText()) {
                this.value.setEmpty();
            }

        }

        /**
         * Clearing the value means readers see empty data until recalc runs.
         */
        void setFormula(Formula newFormula) {
            this.formula = newFormula;
            this.value.setEmpty();
        }

        /**
         * When m_valueType is true, text that does not parse clears the formula instead of
         * throwing eBadFormula. A parsed formula must not evaluate to a chart-sheet value and must
         * give a cell, an area (single-level unless m_value), a region (only with m_formula and
         * the same level rule) or a single-level array. Anything else throws eGeneric and leaves
         * the slot unchanged.
         */
        void setFormulaString(String formula, boolean loadHighestProperty, boolean m_formula, boolean m_value, boolean m_valueType) throws ChartException {
            Formula parsed = ChartRangeData.this.parseFormula(formula, loadHighestProperty);
            if (parsed == null) {
                if (!m_valueType) {
                    throw new ChartException(ChartException.eBadFormula);
                }
            } else {
                RangeValue value = ChartRangeData.this.evaluateFormula(parsed);
                boolean valid = false;
                Sheet sheet = value.getSheet();
                if (sheet != null && sheet.isChartSheet()) {
                    valid = false;
                } else if (value.isCell()) {
                    valid = true;
                } else if (value.isArea()) {
                    valid = m_value || !value.isMultipleLevels(ChartRangeData.this.m_fcChart.plotVisibleValuesOnly);
                } else if (value.isRegion()) {
                    valid = m_formula && (m_value || !value.isMultipleLevels(ChartRangeData.this.m_fcChart.plotVisibleValuesOnly));
                } else if (value.isEitherArray()) {
                    valid = !value.getEitherArray().isMultipleLevels();
                }

                if (!valid) {
                    throw new ChartException(ChartException.eGeneric);
                }
            }

            this.setFormula(parsed);
        }

        /**
         * A formula is tried first, with regions and multi-level areas refused. Any exception
         * clears the formula, and non-empty text is then kept as a literal; null or empty text
         * never becomes a literal.
         */
        void setFormulaOrText(String name, boolean loadHighestProperty) throws ChartException {
            try {
                this.setFormulaString(name, loadHighestProperty, false, false, true);
            } catch (Exception e) {
                this.setFormula((Formula)null);
            }

            if (this.formula == null && name != null && name.length() > 0) {
                this.setText(name);
            }

        }

        /**
         * Dropping the formula keeps recalc from overwriting the literal text.
         */
        void setText(String text) {
            this.formula = null;
            this.value.setText(text);
        }

        public Formula getFormula() {
            return this.formula;
        }

        public Sheet getSheet() {
            return ChartRangeData.this.sheet();
        }

        /**
         * The value is not evaluated again; the caller gets the previous formula back.
         */
        public Formula swapFormula(Formula formula) {
            Formula oldFormula = this.formula;
            this.formula = formula;
            return oldFormula;
        }

        /**
         * Reports that no change count is kept, which is why setLastChangeCount stores nothing.
         */
        public final boolean hasChangeCount() {
            return false;
        }

        public void setLastChangeCount(int changes) {
        }

        /**
         * The value object comes from the formula engine, and valueType starts as numeric.
         */
        CalcData() {
            super();
            this.value = ChartRangeData.this.formulaEngine().getValue();
            this.valueType = 1;
        }
    }

    public class SeriesData extends ObjectBase {
        private Array points;

        public CopyableNode newInstance(UndoContext context) {
            return ((ChartRangeData)ChartRangeData.this.getDstCopy(context)).new SeriesData();
        }

        /**
         * Copies each of this series' slots from the slot at the same index in other.
         */
        public void copy(ArrayValue original, UndoContext context) {
            ChartRangeData.SeriesData other = (ChartRangeData.SeriesData)original;

            for(int i = 0; i < this.getPointCount(); ++i) {
                this.getPoint(i).copy(other.getPoint(i), context);
            }

        }

        public ChartRangeData.CalcData getPoint(int point) {
            return (ChartRangeData.CalcData)this.points.getObject(point);
        }

        int getPointCount() {
            return this.points.getSize();
        }

        Formula getFormula2(int formula) {
            return this.getPoint(formula).formula;
        }

        RangeValue getValue2(int value) {
            return this.getPoint(value).value;
        }

        /**
         * When the slot has no formula, or holds text (type 3), the point comes from getDataPoint
         * of the enclosing object for that index instead of from the slot.
         */
        CellValue getValueAt(int point, int value) {
            ChartRangeData.CalcData data = this.getPoint(value);
            return data.formula == null || data.valueType == 3 ? ChartRangeData.this.getDataPoint(point) : data.getDataPoint(point);
        }

        CellValue getFirstValue() {
            return this.getPoint(0).getDataPointFor(0, false);
        }

        int getDataPointCount3(int value) {
            return this.getPoint(value).getDataPointCount2();
        }

        /**
         * Without plotVisibleValuesOnly every series is visible. With it, the first Y point
         * decides.
         */
        boolean isVisible() {
            return !ChartRangeData.this.m_fcChart.plotVisibleValuesOnly || this.getPoint(1).isDataPointVisible(0);
        }

        CharBuffer getDefaultName(int name) {
            return ChartRangeData.this.chart().getDefaultSeriesName(name);
        }

        /**
         * Formula text comes first. Without a formula, the literal name is returned unless it
         * equals the default for this index, in which case the result is null.
         */
        String getName(int name, boolean useDefaultName) {
            String text = this.getPoint(0).getText(useDefaultName);
            if (text == null && !this.isDefaultName(name)) {
                text = this.getFirstText();
            }

            return text;
        }

        public String getFirstText() {
            return this.getPoint(0).getPlainText();
        }

        /**
         * Compares the name slot's plain text with the chart's default series name for this index.
         */
        boolean isDefaultName(int name) {
            return this.getFirstText().equals(this.getDefaultName(name).toString());
        }

        /**
         * When startingPoint is true, an empty name slot (0) gets the chart's default name for
         * index initDefaults, and slot 2 gets its value type recomputed.
         */
        void recalc(boolean startingPoint, int initDefaults) {
            for(short name = 0; name < this.getPointCount(); ++name) {
                ChartRangeData.CalcData point = this.getPoint(name);
                point.recalc();
                if (startingPoint) {
                    if (name == 0) {
                        RangeValue value = point.value;
                        if (value.isEmpty()) {
                            value.setValue(this.getDefaultName(initDefaults));
                        }
                    } else if (name == 2) {
                        point.updateValueType();
                    }
                }
            }

        }

        void setFormulaAt(int value, Formula formula) {
            this.getPoint(value).setFormula(formula);
        }

        void setText(String text) {
            this.getPoint(0).setText(text);
        }

        /**
         * Every series is built with exactly four empty slots: name, Y values, X values or
         * categories, and sizes.
         */
        SeriesData() {
            super();
            this.points = new Array(ChartRangeData.calcDataClass == null ? (ChartRangeData.calcDataClass = ChartRangeData.classForName("com.mirafen.spreadsheet.ChartRangeData$CalcData")) : ChartRangeData.calcDataClass);
            this.points.setSize(4, true);

            for(int i = 0; i < 4; ++i) {
                this.points.setObject(i, ChartRangeData.this.new CalcData());
            }

        }
    }
}
