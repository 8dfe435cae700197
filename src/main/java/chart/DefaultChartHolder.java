/*
 * Holds a chart model with no host document behind it. The constructor builds, once, an in-memory
 * data source, a palette with default colours, a default sans-serif font and the "General" value
 * format. Most host callbacks are empty or return fixed answers, such as null, false, or true for
 * resizing, and duplication and copying are refused. makeFont and makeValueFormat map fonts and
 * formats that equal the defaults back to the shared default instances. The drawing group is built
 * only on first request.
 */
package chart;

import C.InMemoryDataSource;
import com.mirafen.drawing.DrawingGroup;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.paint.Font;
import com.mirafen.paint.Palette;
import com.mirafen.spreadsheet.ChartSeriesModel;
import com.mirafen.spreadsheet.DrawingGroupClient;
import com.mirafen.util.Array;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.CopyableObject;
import com.mirafen.util.FormatContext;
import com.mirafen.util.CellGroup;
import com.mirafen.util.UndoContext;
import com.mirafen.util.ValueFormat;

class DefaultChartHolder extends CopyableObject implements ChartHolder {
    private DrawingGroup drawingGroup;
    private CellGroup lockableGroup;
    private Font defaultFont;
    private Palette palette;
    private ValueFormat defaultValueFormat;
    private InMemoryDataSource dataSource;
    private ChartModel chart;

    /**
     * The font and format lookups run between getLock and releaseLock on the cell group. The
     * holder keeps that group for later calls such as getGroup and getValueFormats.
     */
    DefaultChartHolder(ChartModel chartModel, CellGroup lockableGroup) {
        this.chart = chartModel;
        this.lockableGroup = lockableGroup;
        lockableGroup.getLock();
        this.dataSource = new InMemoryDataSource(this);
        this.palette = new Palette();
        this.palette.setDefaultRGBs();
        this.defaultFont = Font.getLocalSansSerif(lockableGroup, 200, false, false);
        this.defaultValueFormat = ChartModel.findValueFormat("General", lockableGroup);
        lockableGroup.releaseLock();
    }

    public CopyableNode duplicate(UndoContext context) {
        throw new UnsupportedOperationException();
    }

    public void copyFrom(ArrayValue value, UndoContext context) {
        throw new UnsupportedOperationException();
    }

    public ChartModel getChart() {
        return this.chart;
    }

    public ChartApi getChartModel() {
        return null;
    }

    public Object getChartModelLink() {
        return null;
    }

    public DataSource getDataSource() {
        return this.dataSource;
    }

    public Font getDefaultFont() {
        return  this.defaultFont;
    }

    public ValueFormat getDefaultValueFormat() {
        return  this.defaultValueFormat;
    }

    /**
     * Created on the first call and bound to the chart; every later call returns the same group.
     */
    public DrawingGroup getDrawingGroupImpl() {
        if (this.drawingGroup == null)
            this.drawingGroup = new DrawingGroup(this.chart);

        return this.drawingGroup;
    }

    public CellGroup getGroup() {
        return this.lockableGroup;
    }

    public Palette getPalette() {
        return this.palette;
    }

    public ChartSeriesModel getPivotGraphSource() {
        return null;
    }

    public DrawingGroupClient getUndoClient(DrawingGroup shapeHost) {
        return null;
    }

    public int getValueFormatCount() {
        return 1;
    }

    /**
     * Only one slot is iterated, and it always reads the default format, so the array holds zero
     * or one strings.
     */
    public String[] getValueFormats(int type, FormatContext formatContext) {
        Array formats = new Array(CharBuffer.class);
        int count = getValueFormatCount();
        int index = 0;

        for (; index < count; ++index) {
            ValueFormat valueFormat = this.defaultValueFormat;
            // A type of 0 accepts a format of any type; any other type must equal the format's
            // type. Hidden formats are skipped whatever the type.
            if ((valueFormat.isHidden()) || (type != 0) && (type != valueFormat.getType()))
            {
                continue;
            }

            CharBuffer buffer = new CharBuffer();
            valueFormat.unparse(getGroup(), formatContext, buffer);
            formats.add(buffer);
        }

        // Strings are first gathered as buffers and then copied into an array sized to exactly
        // what was kept.
        count = formats.getSize();
        String[] result = new String[count];
        for (index = 0; index < count; ++index)
            result[index] = ((CharBuffer) formats.getObject(index)).toString();

        return result;
    }

    public void initNewShape(ShapeImpl shape) {
    }

    public boolean isChartSheet() {
        return false;
    }

    public boolean isDrawingClient() {
        return false;
    }

    public boolean isPlotVisibleValuesOnly() {
        return false;
    }

    public boolean isPivotGraph() {
        return false;
    }

    public boolean isResizable() {
        return true;
    }

    public boolean isSizeWithWindow() {
        return false;
    }

    /**
     * Returns the shared default font when the argument is that same object or equal to it, else
     * the argument itself. The identity test comes first and skips the equals call in the common
     * case; a null argument comes back as null.
     */
    public Font makeFont(Font font) {
        return  (this.defaultFont == font) || (this.defaultFont.equals(font)) ? this.defaultFont : font;
    }

    /**
     * Same mapping as makeFont, applied to value formats: an equal format is replaced by the
     * shared default instance.
     */
    public ValueFormat makeValueFormat(ValueFormat format) {
        return  (this.defaultValueFormat == format) || (this.defaultValueFormat.equals(format)) ? this.defaultValueFormat : format;
    }

    public void modified() {
    }

    public void onAddShape(ShapeImpl shape) {
    }

    public void onDeleteShape(ShapeImpl shape) {
    }

    public void onGroupShape(ShapeImpl shape) {
    }

    public void onPlacingShape(ShapeImpl shape) {
    }

    public void onPlacedShape(ShapeImpl shape) {
    }

    public void onUngroupShape(ShapeImpl shape) {
    }

    public void setDataSource(DataSource source) {
        if (this.dataSource != source) {
            // A source that is not an InMemoryDataSource fails here with a ClassCastException. Data is
            // invalidated only on an actual change.
            this.dataSource = ((InMemoryDataSource) source);
            this.chart.invalidateData();
        }
    }

    public void setPlotVisibleValuesOnly(boolean flag) {
    }

    public void setSizeWithWindow(boolean flag) {
    }
}
