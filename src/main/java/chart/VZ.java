package chart;

import app.chart.ChartLabel;
import app.chart.FillFormat;
import app.chart.LineStyle;
import app.chart.RWLineBase;
import app.chart.SelectionInfo;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.ImageMapElement;
import com.mirafen.paint.LZ;
import com.mirafen.util.NumberFormatBuffer;

/**
 * The layout of one entry of a chart legend (Legend keeps one for each LegendItem of the
 * model): its key, drawn as the series, point or trend line it stands for is drawn (a line with
 * its marker, or a filled box), and its text beside it. The entry's text takes the entry's own
 * text format, or the legend's; the font manager may give it a smaller font height, and an entry
 * that doesn't fit any more is drawn truncated, with an ellipsis.
 */
class VZ extends LZ
{
    private final ChartObject painter;
    private LegendItem item;
    /** The font height the font manager gave the entry; -1 while it has its label's own. */
    private int fontHeight = -1;
    private boolean truncated;
    private final LZ keyRect = new LZ();
    private final LZ textRect = new LZ();

    VZ(ChartObject painter)
    {
        this.painter = painter;
    }

    void setItem(LegendItem item)
    {
        this.item = item;
        truncated = false;
    }

    /** The entry's own text format, or the legend's. */
    private ChartLabel getLabel()
    {
        return item.hasLabel() ? item.getLabelImpl() : item.getLegend();
    }

    private NumberFormatBuffer getText()
    {
        return item.valueToBuffer(new NumberFormatBuffer());
    }

    int getFontHeight()
    {
        return fontHeight != -1 ? fontHeight : getLabel().getFont().m_nHeight;
    }

    void setFontHeight(int height)
    {
        fontHeight = height;
    }

    void initFont()
    {
        fontHeight = -1;
    }

    void setTruncated(boolean truncated)
    {
        this.truncated = truncated;
    }

    /**
     * Measures the entry: the key (wide for line keys when any entry of the legend has one), as
     * high as the largest font of the legend, then the text within what is left of the maximum
     * size, with gaps of 1/20 inch across and 1/40 inch down.
     */
    void size(DeviceContextBase dc, int maxWidth, int maxHeight, int maxFontHeight, boolean keyAreaWide)
    {
        int gapX = painter.m_iX72;
        int gapY = painter.m_iY36;
        keyRect.width = keyAreaWide ? painter.m_iX360 : painter.m_iX144;
        keyRect.height = dc.twips2DeviceY(maxFontHeight);
        textRect.setBounds(0, 0, 0, 0);
        painter.drawLabelText(dc, getLabel(), textRect, getText(), Math.max(0, maxWidth - keyRect.width - 3 * gapX),
                Math.max(0, maxHeight - 2 * gapY), fontHeight, false, true);
        width = gapX + keyRect.width + gapX + textRect.width + gapX;
        height = Math.max(textRect.height, keyRect.height) + 2 * gapY;
    }

    /** Places the entry: the key at its left, the text after it, both centered in its height. */
    void setItemBounds(int x, int y, int width, int height)
    {
        setBounds(x, y, width, height);
        int gapX = painter.m_iX72;
        keyRect.x = x + gapX;
        keyRect.y = y + (height - keyRect.height) / 2;
        textRect.x = keyRect.x + keyRect.width + gapX;
        textRect.y = y + (height - textRect.height) / 2;
        textRect.width = Math.min(textRect.width, Math.max(0, x + width - gapX - textRect.x));
    }

    @Override
    public void translate(int dx, int dy)
    {
        super.translate(dx, dy);
        keyRect.translate(dx, dy);
        textRect.translate(dx, dy);
    }

    /** Draws the key and the text; with no device context there is nothing to draw. */
    void draw(DeviceContextBase dc, SelectionInfo options)
    {
        if (dc == null || item == null)
            return;
        drawKey(dc);
        drawText(dc);
    }

    private void drawKey(DeviceContextBase dc)
    {
        LineStyle line = item.getLineStyle();
        boolean hasLine = line != null && !line.isNull();
        if (item.isKeyLine())
        {
            int midY = keyRect.y + keyRect.height / 2;
            if (hasLine)
            {
                setPen(dc, line);
                dc.line(keyRect.x, midY, keyRect.x + keyRect.width, midY);
            }
            if (item.usesMarkers())
            {
                LZ marker = painter.getGlobalRectangle();
                MarkerPainter.size(dc, item.getMarker(), marker, item.getAutoMarkerIndex(),
                        keyRect.x + keyRect.width / 2, midY, -1);
                painter.getGlobalMarkerPainter().draw(dc, item.getMarker(), marker, item.getAutoMarkerIndex());
                painter.releaseGlobalRectangle();
            }
        }
        else
        {
            FillFormat fill = item.getFill();
            if (fill != null && !fill.isNone())
            {
                dc.setFill(fill.getBrush(item.getAutoPaletteIndex()));
                dc.fillRect(keyRect.x, keyRect.y, keyRect.width, keyRect.height);
            }
            if (hasLine)
            {
                setPen(dc, line);
                dc.frameRect(keyRect.x, keyRect.y, keyRect.width, keyRect.height);
            }
        }
    }

    /** An automatic line takes the entry's automatic color and width. */
    private void setPen(DeviceContextBase dc, LineStyle line)
    {
        if (line.isAuto())
            dc.setPen(item.getAutoLineWidth(), item.getAutoPaletteIndex());
        else
            dc.setPen(new RWLineBase(null, null, line).getPen());
    }

    private void drawText(DeviceContextBase dc)
    {
        NumberFormatBuffer text = getText();
        if (text.getLength() == 0)
            return;
        ChartLabel label = getLabel();
        if (fontHeight == -1)
            painter.selectFontForLayout(dc, label);
        else
            painter.selectFontForLayout(dc, label, fontHeight);
        dc.setTextColor(label.getFontColorIndex());
        dc.drawText(text, textRect, label.getTextStyle(), truncated ? DeviceContextBase.ELLIPSES : 0L);
    }

    /** Adds the entry, when it is shown, to the image map of the legend, with its index. */
    void addToImageMap(DeviceContextBase dc, int index, boolean visible)
    {
        if (!visible)
            return;
        ImageMapElement element = dc.getImageMap().addChild(ChartMapConstants.eLegendItemElement);
        element.setCoordinates(this);
        element.setIndexAttribute(index);
    }
}
