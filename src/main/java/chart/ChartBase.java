package chart;

import app.chart.ChartElement;
import app.chart.ChartLabel;
import app.chart.LocationModel;
import app.chart.SelectionInfo;
import com.mirafen.paint.UI;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.LZ;
import com.mirafen.util.CharBuffer;

/**
 * A part of the chart that shows a label in a box of its own: the chart title, an axis title, the
 * legend. The part lays its text out (layoutLabel) within a maximum size, with the fonts that the
 * painter's font manager gives it: while the part asks for smaller fonts (doReduceFonts) the
 * manager lowers the heights of its font items, and when they can go no lower the part is told
 * (reduceFontFailed). Its place in the model is an offset from its default place
 * (model2ViewXYOffset, view2ModelXYOffset: each part measures it in its own units; by default it
 * is the place itself, in fractions of the chart) and, when sized by hand, its size.
 */
public abstract class ChartBase extends ChartElement
{
    /** The label's text as laid out: its rectangle within the part. */
    LayoutBounds labelLayout = new LayoutBounds();
    /** The height the font manager gives the label's font; -1 while it has its own. */
    private int fontHeight = -1;
    /** The box and text rectangle that layoutUnbounded replaced, for resetLayout. */
    private final LZ savedBounds = new LZ();
    private final LZ savedLabelRect = new LZ();

    ChartBase(ChartObject painter)
    {
        super(painter);
    }

    public abstract boolean isVisible();


    // Font reduction, driven by the painter's font manager.

    /** Whether the part doesn't fit with its current fonts and asks for smaller ones. */
    public abstract boolean doReduceFonts(DeviceContextBase dc);

    public abstract void layoutWithCurrentFonts(DeviceContextBase dc);

    /** The fonts can go no smaller: the part fits what it can. */
    public abstract void reduceFontFailed(DeviceContextBase dc);

    /** The fonts the manager may make smaller: the label's, by default. */
    public int getFontItemCount()
    {
        return 1;
    }

    public int getFontItemHeight(int index)
    {
        return fontHeight != -1 ? fontHeight : getLabel().getFont().m_nHeight;
    }

    public void setFontItemHeight(int index, int height)
    {
        fontHeight = height;
    }

    /** Back to the label's own font. */
    public void initFontItem(DeviceContextBase dc, int index)
    {
        fontHeight = -1;
    }

    /** Whether the chart lets its text be drawn smaller when it doesn't fit. */
    boolean isFontScaleAllowed()
    {
        return m_painter.getChartModel().isAllowFontScale();
    }

    /** Lays the part out, with fonts made smaller while it doesn't fit. */
    void layoutWithFontManager(DeviceContextBase dc)
    {
        m_painter.getGlobalFontManager().layout(this, dc);
    }

    // The label text.

    /** The text of the label; with combineLines, its lines joined into one. */
    CharBuffer getLabelText(boolean combineLines)
    {
        String text = getLabel().getText();
        if (text == null)
            text = "";
        if (combineLines)
            text = text.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ');
        return new CharBuffer(text);
    }

    /**
     * Measures the label's text within the maximum size (in pixels, or in percents of the inner
     * chart size with boxBasedOnScale) and sizes the part to it; the text's rectangle goes into
     * layout, at the part's origin.
     */
    void layoutLabel(DeviceContextBase dc, int maxWidth, int maxHeight, LayoutBounds layout, boolean boxBasedOnScale,
            boolean combineLines)
    {
        LZ rect = layout.rect;
        rect.setBounds(0, 0, 0, 0);
        m_painter.drawLabelText(dc, getLabel(), rect, getLabelText(combineLines), maxWidth, maxHeight,
                fontHeight, boxBasedOnScale, true);
        width = rect.width;
        height = rect.height;
        layout.originX = x;
        layout.originY = y;
    }

    /** Lays the label out with no limit on its size, keeping the current layout for resetLayout. */
    void layoutUnbounded(DeviceContextBase dc)
    {
        savedBounds.setBounds(x, y, width, height);
        savedLabelRect.setBounds(labelLayout.rect);
        layoutLabel(dc, Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2, labelLayout, false, false);
    }

    /** Back to the layout that layoutUnbounded replaced. */
    void resetLayout(DeviceContextBase dc)
    {
        setBounds(savedBounds);
        labelLayout.rect.setBounds(savedLabelRect);
        labelLayout.originX = x;
        labelLayout.originY = y;
    }

    /** The part takes the whole inner chart as its bounds, before a layout shrinks it. */
    void initBounds(DeviceContextBase dc)
    {
        UI size = m_painter.getGlobalPoint();
        m_painter.getInnerSize(size);
        setBounds(0, 0, size.x, size.y);
        m_painter.releaseGlobalPoint();
    }

    /** How far the shadow of the box is drawn off it: 1/40 inch. */
    int getShadowWidth()
    {
        return m_painter.m_iX36;
    }

    int getShadowHeight()
    {
        return m_painter.m_iY36;
    }

    // Drawing and hit testing.

    /** Draws the part, or with no device context, tests it for the selection. */
    void paint(DeviceContextBase dc, SelectionInfo sel)
    {
        draw(dc, sel);
    }

    /** Draws the part again at once, into the view's device context. */
    void repaint(DeviceContextBase dc)
    {
        paint(dc, null);
    }

    void draw(DeviceContextBase dc, SelectionInfo sel)
    {
        if (dc == null)
        {
            if (sel != null)
                hitTest(null, sel);
        }
        else if (isVisible() && m_painter.intersectsClipBounds(this))
        {
            drawBackDrop(dc);
            paintSelf(dc);
        }
    }

    void hitTest(DeviceContextBase dc, SelectionInfo sel)
    {
        if (sel.isAPIMode())
            sel.checkAPISelection(this);
        else if (isVisible())
            hitTestBounds(sel);
    }

    /** The part is hit when the point tested lies in its box. */
    void hitTestBounds(SelectionInfo sel)
    {
        if (contains(sel.m_x, sel.m_y))
            sel.setNewSelectable(this);
    }

    /** Draws the outline of the laid out text into a hit-testing device context. */
    void hitTestLabel(DeviceContextBase dc, LayoutBounds layout)
    {
        dc.rectangle((int) layout.originX + layout.rect.x, (int) layout.originY + layout.rect.y,
                layout.rect.width, layout.rect.height);
    }

    /** With no device context, the box of the part is tested for the selection. */
    void renderBackDrop(SelectionInfo sel)
    {
        if (!sel.isAPIMode())
            hitTestBounds(sel);
    }

    /** The fill, then the border, of the part's box. */
    void drawBackDrop(DeviceContextBase dc)
    {
        paintBackground(dc, m_painter);
        paintOverlay(dc, m_painter);
    }

    /** Draws the label's text in the part's box. */
    protected void paintSelf(DeviceContextBase dc)
    {
        CharBuffer text = getLabelText(false);
        if (text.getLength() == 0)
            return;
        if (fontHeight == -1)
            m_painter.selectFontForLayout(dc, getLabel());
        else
            m_painter.selectFontForLayout(dc, getLabel(), fontHeight);
        dc.setTextColor(getLabel().getFontColorIndex());
        LZ rect = m_painter.getGlobalRectangle();
        rect.setBounds(x, y, width, height);
        dc.drawText(text, rect, getLabel().getTextStyle());
        m_painter.releaseGlobalRectangle();
    }

    /** What must be drawn again when the part changes: its box. */
    LZ getRepaintBounds(LZ bounds)
    {
        bounds.setBounds(x, y, width, height);
        return bounds;
    }

    // The place of the part in the model.

    /** Places the part where its model location says: its size, then its offset. */
    public void model2View()
    {
        LocationModel location = getModelLocation();
        if (location == null)
            return;
        UI size = m_painter.getGlobalPoint();
        m_painter.getInnerSize(size);
        int availableWidth = size.x;
        int availableHeight = size.y;
        m_painter.releaseGlobalPoint();
        model2ViewSize(location, availableWidth, availableHeight);
        model2ViewXYOffset(location);
    }

    /** Writes the place of the part into its model location. */
    public void view2Model()
    {
        LocationModel location = getModelLocation();
        if (location != null)
            view2ModelXYOffset(location);
    }

    /** A part sized by hand takes its size, in fractions of the available size. */
    public void model2ViewSize(LocationModel location, int availableWidth, int availableHeight)
    {
        if (!location.isAutoSize())
        {
            width = (int) Math.round(location.width * availableWidth);
            height = (int) Math.round(location.height * availableHeight);
        }
    }

    /** A part placed by hand stands where its location says, in fractions of the chart. */
    public void model2ViewXYOffset(LocationModel location)
    {
        if (!location.isAutoLocation())
        {
            x = m_painter.x + (int) Math.round(location.x * m_painter.width);
            y = m_painter.y + (int) Math.round(location.y * m_painter.height);
        }
    }

    public void view2ModelXYOffset(LocationModel location)
    {
        if (m_painter.width <= 0 || m_painter.height <= 0)
            return;
        location.x = (x - m_painter.x) / (double) m_painter.width;
        location.y = (y - m_painter.y) / (double) m_painter.height;
    }

    /** The part is sized automatically, or keeps the size it has now. */
    void updateManualSize(boolean autoSize)
    {
        LocationModel location = getModelLocation();
        if (location == null)
            return;
        location.setAutoSize(autoSize);
        if (!autoSize)
        {
            UI size = m_painter.getGlobalPoint();
            m_painter.getInnerSize(size);
            if (size.x > 0 && size.y > 0)
            {
                location.width = width / (double) size.x;
                location.height = height / (double) size.y;
            }
            m_painter.releaseGlobalPoint();
        }
    }
}
