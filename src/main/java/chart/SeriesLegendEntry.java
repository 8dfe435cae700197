/*
 * Legend entry that reads its line width, palette index, line style, layout and label text from a
 * Source. The entry always draws a wide key line, with no markers, marker data or fill, and has
 * type 3. It reports -1 for both its marker index and its file index.
 */
package chart;

import app.chart.FillFormat;
import app.chart.LineStyle;

import app.chart.SeriesMarkerData;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.NumberFormatBuffer;
import com.mirafen.util.UndoContext;

public class SeriesLegendEntry extends LegendItem {
    /** What the entry reads its line and text from: a trend line (TrendLine, C.TrendLine). */
    public interface Source {
        int getAutoLineWidth();
        int getAutoPaletteIndex();
        LegendLayout getAxisRange();
        LineStyle getLineStyle();
        NumberFormatBuffer getLegendBuffer(NumberFormatBuffer buffer);
    }

    private Source source;

    /**
     * The source must not be null, because every forwarding getter dereferences it.
     */
    public SeriesLegendEntry(Source trendLine) {
        this.source = trendLine;
    }

    public SeriesLegendEntry(SeriesLegendEntry other, UndoContext context) {
        super(other, context);
    }

    public CopyableNode newInstance(UndoContext context) {
        return new SeriesLegendEntry(this, context);
    }

    public void copy(ArrayValue value, UndoContext context) {
        SeriesLegendEntry other = (SeriesLegendEntry) value;
        super.copy(value, context);
        // The source is resolved through ChartLimits.getDstCopy with the same undo context used
        // for the rest of the copy.
        this.source = ((Source) ChartLimits.getDstCopy(other.source, context));
    }

    public int getAutoLineWidth() {
        return this.source.getAutoLineWidth();
    }

    public int getAutoMarkerIndex() {
        return -1;
    }

    public int getAutoPaletteIndex() {
        return this.source.getAutoPaletteIndex();
    }

    public int getIndexForFile() {
        return -1;
    }

    public FillFormat getFill() {
        return null;
    }

    /**
     * The layout comes from the source's getAxisRange, not from the legend item itself.
     */
    public LegendLayout getLegend() {
        return this.source.getAxisRange();
    }

    public SeriesMarkerData getMarker() {
        return null;
    }

    public LineStyle getLineStyle() {
        return this.source.getLineStyle();
    }

    public short getType() {
        return 3;
    }

    public boolean isKeyLine() {
        return true;
    }

    public boolean isKeyWide() {
        return true;
    }

    public boolean usesMarkers() {
        return false;
    }

    /**
     * The label text is written by the source into the given buffer, and the returned buffer is
     * what the source returns.
     */
    public NumberFormatBuffer valueToBuffer(NumberFormatBuffer buffer) {
        return this.source.getLegendBuffer(buffer);
    }
}
