/*
 * Holds chart content as CellValue data: a title, category and value axis titles, per-group Y axis
 * titles, category values, series names and data series. Reads and writes of text run between
 * beginUpdate and endUpdate, and every setter calls notifyChanged before endUpdate. Each Local
 * variant wraps the plain call in one more pair. The protected copy constructor only allocates
 * empty containers, so content reaches a copy only through copyFrom, which clones each container
 * under the undo context.
 */
package com.mirafen.spreadsheet;

import chart.Axis;

import com.mirafen.CellException;
import com.mirafen.paint.CellTextFormat;
import com.mirafen.util.Array;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

public class ChartSeriesModel extends ChartDataBase {
    String pendingKey;

    /**
     * One CellValue per value-axis group, filled in on demand by ensureYAxisTitles.
     */
    private Array yAxisTitles;

    private CellValue title;

    private CellValue valueAxisTitle;

    private CellValue categoryAxisTitle;

    /**
     * Each element is an inner Array holding one set of category entries.
     */
    private Array categoryValues;

    private Array seriesNames;

    /**
     * Outer index is the series group and inner index the data point, as read by
     * getDataPointValue.
     */
    private Array dataSeries;

    public boolean m_bHideFieldButtons;

    public ChartSeriesModel(ChartShape shape) {
        super(shape);
        yAxisTitles = new Array(CellValue.class);
        categoryValues = new Array(Array.class);
        seriesNames = new Array(Array.class);
        dataSeries = new Array(Array.class);
        title = new CellValue();
        valueAxisTitle = new CellValue();
        categoryAxisTitle = new CellValue();
        pendingKey = null;
    }

    /**
     * m_bHideFieldButtons and pendingKey keep their field defaults here; neither is taken from
     * source.
     */
    protected ChartSeriesModel(ChartSeriesModel source, UndoContext context) {
        super(source, context);
        yAxisTitles = new Array(CellValue.class);
        categoryValues = new Array(Array.class);
        seriesNames = new Array(Array.class);
        dataSeries = new Array(Array.class);
        title = new CellValue();
        valueAxisTitle = new CellValue();
        categoryAxisTitle = new CellValue();
    }

    public CopyableNode newInstance(UndoContext context) {
        return new ChartSeriesModel(this, context);
    }

    /**
     * The superclass copy runs first, then each container is replaced by a clone of the source's;
     * pendingKey is not copied.
     */
    public void copyFrom(ArrayValue source, UndoContext context) {
        ChartSeriesModel src = (ChartSeriesModel) source;
        super.copyFrom(source, context);
        yAxisTitles = (Array) Helpers.clone(src.yAxisTitles, context);
        title = (CellValue) Helpers.clone(src.title, context);
        valueAxisTitle = (CellValue) Helpers.clone(src.valueAxisTitle, context);
        categoryAxisTitle = (CellValue) Helpers.clone(src.categoryAxisTitle, context);
        categoryValues = (Array) Helpers.clone(src.categoryValues, context);
        seriesNames = (Array) Helpers.clone(src.seriesNames, context);
        dataSeries = (Array) Helpers.clone(src.dataSeries, context);
        m_bHideFieldButtons = src.m_bHideFieldButtons;
    }

    /**
     * getAxisTitleSource can throw ChartException, and the finally block makes sure endUpdate
     * still runs.
     */
    public String getAxisTitle(short axisType, int group) throws ChartException {
        beginUpdate();
        try {
            CharBuffer cb = new CharBuffer();
            CellValue cv = getAxisTitleSource(axisType, group);
            cv.getText(cb, getFormatContext());
            return cb.toString();
        } finally {
            endUpdate();
        }
    }

    /**
     * Wraps the plain call in a second beginUpdate()/endUpdate() pair, so the pairs nest.
     */
    public String getAxisTitleLocal(short axisType, int group)
            throws ChartException {
        beginUpdate();
        try {
            return getAxisTitle(axisType, group);
        } finally {
            endUpdate();
        }
    }

    public String getTitle() {
        beginUpdate();
        CharBuffer cb = new CharBuffer();
        title.getText(cb, getFormatContext());
        String result = cb.toString();
        endUpdate();
        return result;
    }

    public String getTitleLocal() {
        beginUpdate();
        String result = getTitle();
        endUpdate();
        return result;
    }

    public short getType() {
        return 1;
    }

    /**
     * The source is looked up first, so an invalid axis type or group throws before any formatting
     * or text change happens.
     */
    public void setAxisTitle(short axisType, int group, String title)
            throws ChartException {
        beginUpdate();
        try {
            CellValue cv = getAxisTitleSource(axisType, group);
            formatAxisTitle(axisType, group);
            cv.setText(title);
            notifyChanged();
        } finally {
            endUpdate();
        }
    }

    public void setAxisTitleLocal(short axisType, int group, String title)
            throws ChartException {
        beginUpdate();
        try {
            setAxisTitle(axisType, group, title);
        } finally {
            endUpdate();
        }
    }

    public void setDefaults() throws CellException {
        chart().chartWizard(393472);
    }

    public void setTitle(String title) {
        beginUpdate();
        this.title.setText(title);
        notifyChanged();
        endUpdate();
    }

    public void setTitleLocal(String title) {
        beginUpdate();
        setTitle(title);
        endUpdate();
    }

    // A vertical axis whose title is not yet visible gets vertical title text.
    void formatAxisTitle(short axisType, int group) {
        // Only titles that are still hidden change orientation, so a title already on screen keeps
        // its own.
        Axis axis = plot().getAxisImpl(axisType, group);
        if (axis.isVertical()) {
            if (!axis.m_title.isVisible()) {
                CellTextFormat ctf = axis.m_title.m_textStyle;
                ctf.setOrientationAuto(false);
                ctf.setOrientationType(2);
            }
        }
    }

    Array getDataSeries(int seriesIndex) {
        return (Array) dataSeries.getObject(seriesIndex);
    }

    Array getSeriesNames(int seriesIndex) {
        return (Array) seriesNames.getObject(seriesIndex);
    }

    /**
     * Grows the list so any non-negative index is valid: with size 1, index 3 calls
     * ensureYAxisTitles(4).
     */
    CellValue getYAxisTitle(int index) {
        if (index >= yAxisTitles.getSize())
            ensureYAxisTitles(index + 1);

        return (CellValue) yAxisTitles.getObject(index);
    }

    /**
     * A smaller targetSize shrinks the list and the loop adds nothing. Growing fills each new slot
     * with a fresh CellValue, so getYAxisTitle never returns null for those slots.
     */
    void ensureYAxisTitles(int targetSize) {
        int size = yAxisTitles.getSize();
        if (size != targetSize) {
            yAxisTitles.setSize(targetSize, true);
            for (int i = size; i < targetSize; ++i) {
                CellValue cv = new CellValue();
                yAxisTitles.setObject(i, cv);
            }
        }
    }

    public void deleteAxisTitle(short axisType, int group) {
    }

    /**
     * values is first shaped into one inner array per category array, then each inner array is
     * sized to match and filled in the same order.
     */
    public void getAxisScaleCategoryValues(Array values) {
        int length = categoryValues.getSize();
        setArrayOfArrays(values, CellValue.class, length);
        for (int i = 0; i < length; ++i) {
            Array dstArray = (Array) values.getObject(i);
            Array srcArray = (Array) categoryValues.getObject(i);
            int size = srcArray.getSize();
            dstArray.setSize(size, true);
            for (int j = 0; j < size; ++j)
                dstArray.setObject(j, srcArray.getObject(j));
        }
    }

    /**
     * Type 0 gives the category title and type 2 gives null. Every other type goes to the Y axis
     * title for group, with no range check, so a large group grows yAxisTitles.
     */
    public CellValue getAxisTitleValue(short axisType, int group) {
        switch (axisType) {
            case 0:
                return categoryAxisTitle;
            case 2:
                return null;
            default:
                return getYAxisTitle(group);
        }
    }

    /**
     * Example: type 0 with group 1 skips the category title, fails the group test in case 2, and
     * is checked against the Y axis count in case 1. Type 2 with group 0 gives valueAxisTitle, and
     * any type other than 0, 1 or 2 throws.
     */
    CellValue getAxisTitleSource(short axisType, int group)
            throws ChartException {
        // a group other than 0 falls through to the next axis type
        switch (axisType) {
            case 0:
                if (group == 0) {
                    return categoryAxisTitle;
                }
            case 2:
                if (group == 0) {
                    return valueAxisTitle;
                }
            case 1:
                // A negative group or one at or past the plot's Y axis count breaks out to the
                // exception.
                if (group < 0 || group >= plot().getYAxisCount()) {
                    break;
                }
                return getYAxisTitle(group);
        }
        throw new ChartException(ChartException.eGeneric);
    }

    public CellValue getDataPointValue(int groupIndex, int pointIndex,
            int pointViz) {
        // The group picks an inner series array and pointIndex picks the value; an index out of
        // range fails inside Array.
        Array array = getDataSeries(groupIndex);
        CellValue value = (CellValue) array.getObject(pointIndex);
        return value;
    }

    public int getDataPointCount(int groupIndex) {
        return getDataSeries(groupIndex).getSize();
    }

    /**
     * Counts only the outer groups, not the points inside them.
     */
    public int getSeriesCount() {
        return dataSeries.getSize();
    }

    public CellValue getSeriesNameValue(int groupIndex) {
        // The first series-name array is always the one read, and groupIndex selects the entry in
        // it.
        Array subArr = getSeriesNames(0);
        CellValue value = (CellValue) subArr.getObject(groupIndex);
        // A missing name gets a new CellValue holding the chart's default series name; it is
        // returned but not stored back.
        if (value == null) {
            value = new CellValue();
            CharBuffer buf = chart().getDefaultSeriesName(groupIndex);
            value.setCharBuffer(buf);
        }
        return value;
    }

    public CellValue getTitleValue() {
        return title;
    }

    public void validateData() {
    }

    public void deleteSeries(int index) {
    }

    public void deleteTitle() {
    }

    public boolean isHideFieldButtons() {
        return m_bHideFieldButtons;
    }

    public void recalc() {
    }
}
