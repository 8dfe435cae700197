package chart;

import app.chart.FillFormat;
import app.chart.LineStyle;
import app.chart.SeriesMarkerData;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.NumberFormatBuffer;
import com.mirafen.util.CopyableBase;
import com.mirafen.util.UndoContext;

/**
 * One entry of a chart legend: the key (a line, a marker or a fill, as the series, point or trend
 * line it stands for draws) and the text. An entry can be hidden (deleted from the legend) and can
 * have a text format of its own; otherwise its text takes the legend's.
 */
public abstract class LegendItem extends CopyableBase
{
    private boolean visible = true;
    /** The entry's own text format; null while it takes the legend's. */
    private ChartLabel label;

    protected LegendItem()
    {
    }

    /** Leaves the fields unset; copy() fills them. */
    protected LegendItem(LegendItem other, UndoContext context)
    {
        super(other, context);
    }

    public void copy(ArrayValue value, UndoContext context)
    {
        LegendItem other = (LegendItem) value;
        visible = other.visible;
        label = (ChartLabel) ChartLimits.clone(other.label, context);
        super.copy(value, context);
    }

    public boolean isVisible()
    {
        return visible;
    }

    /** Hides (deletes) or shows the entry; the legend is laid out again. */
    public void setVisible(boolean visible)
    {
        if (this.visible != visible)
        {
            this.visible = visible;
            getLegend().requestRepaint();
        }
    }

    public boolean hasLabel()
    {
        return label != null;
    }

    /** The entry's own text format, made on first use. */
    public ChartLabel getLabelImpl()
    {
        if (label == null)
            label = new ChartLabel(getLegend().chartModel);
        return label;
    }

    /**
     * The series the entry stands for took a new format: the entry, whose key is drawn from it,
     * is drawn again.
     */
    public void applyFormat(com.mirafen.util.LegendFormat format)
    {
        refresh();
    }

    /** The legend was sized by hand: an entry's own text wraps within it. */
    public void updateForManualSize()
    {
        if (hasLabel())
            getLabelImpl().getTextStyle().setWordWrap(true);
    }

    /** The entry's place in the legend changed: the legend is drawn again. */
    public void refresh()
    {
        getLegend().requestRepaint();
    }

    /** The text of the entry changed: the legend is laid out and drawn again. */
    public void refreshText()
    {
        getLegend().requestRepaint();
    }

    /** The thing the entry stands for is gone: the entry leaves the legend. */
    public void clear()
    {
        getLegend().removeItem(this);
    }

    /** Back to a shown entry with the legend's text format. */
    public void reset()
    {
        visible = true;
        label = null;
    }

    // What the entry stands for gives the key and the text.

    public abstract int getAutoLineWidth();

    public abstract int getAutoMarkerIndex();

    public abstract int getAutoPaletteIndex();

    /** The index the file gives the entry, or -1 when the file doesn't name it. */
    public abstract int getIndexForFile();

    public abstract FillFormat getFill();

    public abstract LegendLayout getLegend();

    public abstract SeriesMarkerData getMarker();

    public abstract LineStyle getLineStyle();

    public abstract short getType();

    public abstract boolean isKeyLine();

    public abstract boolean isKeyWide();

    public abstract boolean usesMarkers();

    public abstract NumberFormatBuffer valueToBuffer(NumberFormatBuffer buffer);
}
