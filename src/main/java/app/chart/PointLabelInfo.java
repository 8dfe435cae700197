package app.chart;

import chart.DataSource;
import chart.LabelTextStyle;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.TextExtent;
import com.mirafen.util.Array;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;

/**
 * The data label of one laid-out point: its text (the parts the label settings show: series
 * name, category, value, percentage), laid out at the point, drawn in the label's format, and
 * the leader line to the point when the label was moved from its place. Selected, it is
 * selection type 12.
 */
public class PointLabelInfo extends ChartElement
{
    /** The series info whose point this labels. */
    protected final PointLabelGroup m_seriesInfo;
    /** The point labelled. */
    public PointInfo m_dataPointInfo;
    /** Where the label stands when it is not moved (its top-left corner). */
    protected int m_iDefaultX, m_iDefaultY;

    private final CharBuffer text = new CharBuffer();
    private com.mirafen.paint.ChartPolyline polyline;

    public PointLabelInfo(chart.ChartObject painter, PointLabelGroup seriesInfo)
    {
        super(painter);
        m_seriesInfo = seriesInfo;
    }

    public void setPoint(PointInfo point)
    {
        m_dataPointInfo = point;
    }

    public PointLabelGroup getSeriesInfo()
    {
        return m_seriesInfo;
    }

    /** The label settings of the point: its own, which follow the series' where not set. */
    ChartSelection getSelection()
    {
        return m_dataPointInfo.dataPoint.getDataLabel();
    }

    public boolean hasText()
    {
        return text.length() > 0;
    }

    public CharBuffer getText()
    {
        return text;
    }

    /** The leader line from the point to the moved label; null when the label stands in its place. */
    public com.mirafen.paint.ChartPolyline getPolyline()
    {
        return polyline;
    }

    /**
     * Builds the text from the parts the label style shows (type bits: 1 series name, 2
     * category, 4 value, 8 percentage, as the files' showSerName/showCatName/showVal/showPercent), in that order, joined by the separator (", " by
     * default); a text of the label's own replaces them.
     */
    void loadText()
    {
        text.clear();
        ChartSelection selection = getSelection();
        if (selection.isTextHidden())
            return;
        LabelTextStyle style = selection.getStyle();
        if (style.m_strText != null)
        {
            text.append(style.m_strText);
            return;
        }
        String separator = style.m_separator != null ? style.m_separator : ", ";
        DataPoint point = m_dataPointInfo.dataPoint;
        Series series = point.getSeries();
        ChartModel chart = series.getChart();
        short type = style.m_sType;
        if ((type & 1) != 0)
            appendPart(series.getName(), separator);
        if ((type & 2) != 0)
            appendPart(point.dummy ? m_painter.getRscString(1073741864) : getCategoryText(chart, point.getIndex()), separator);
        if ((type & 4) != 0 && point.getValue() != null)
            appendPart(selection.valueToBuffer(point.getValue()).toString(), separator);
        if ((type & 8) != 0)
        {
            double total = series.getAbsoluteYValueTotal(true);
            if (total != 0)
                appendPart(Math.round(point.getYValueAbsolute() * 100 / total) + "%", separator);
        }
    }

    private void appendPart(String part, String separator)
    {
        if (part == null || part.length() == 0)
            return;
        if (text.length() > 0)
            text.append(separator);
        text.append(part);
    }

    /** The category label of the point: the first level of the category values, else its number. */
    private static String getCategoryText(ChartModel chart, int index)
    {
        DataSource source = chart.getDataSource();
        if (source != null)
        {
            Array levels = source.getAxisScaleValues((short) 0, 0, new Array(Array.class));
            if (levels.getSize() > 0)
            {
                Array first = (Array) levels.getObject(0);
                if (index < first.getSize() && first.getObject(index) != null)
                    return chart.formatValue((CellValue) first.getObject(index), null, chart.createBuffer()).toString();
            }
        }
        return String.valueOf(index + 1);
    }

    /** Whether the label shows: its settings show some part. */
    public boolean isVisible()
    {
        return !getSelection().isTextHidden();
    }

    /** Builds the text and sizes the label's box to it, in the label's font. */
    public void computeSize(DeviceContextBase dc)
    {
        loadText();
        if (!hasText())
        {
            width = 0;
            height = 0;
            return;
        }
        dc.setFont(textLabel().getFont());
        TextExtent extent = new TextExtent();
        dc.getTextExtent(text, extent);
        width = extent.cx + 2 * m_painter.m_iX18;
        height = extent.cy + 2 * m_painter.m_iY18;
    }

    /** The position a label of this series type takes by default (LabelTextStyle's). */
    public short getDefaultPosition()
    {
        return getSelection().getStyle().getDefaultPosition();
    }

    /** The position the label settings ask for; the default one when they ask for none. */
    public short getCurrentPosition()
    {
        short position = getSelection().getStyle().getPosition();
        return position != 0 ? position : getDefaultPosition();
    }

    /** Whether the label stands where the layout puts it (it was not moved by hand). */
    public boolean isAutoLocation()
    {
        LocationModel location = getModelLocation();
        return location == null || location.isAutoLocation();
    }

    /**
     * Lays the label out for the point at (x, y): sized to its text, its box centred above the
     * point; a label moved by hand keeps its offset from there, with a leader line to the point.
     */
    public void layoutAt(DeviceContextBase dc, int x, int y, int position)
    {
        computeSize(dc);
        this.x = x - width / 2;
        this.y = y - height - m_painter.m_iY36;
        m_iDefaultX = this.x;
        m_iDefaultY = this.y;
        if (isAutoLocation())
            view2Model();
        else
            model2View();
        layoutLine(x, y);
    }

    /** Lays the label out centred on (x, y), as inside a column or band. */
    public void layoutCentered(DeviceContextBase dc, int x, int y)
    {
        computeSize(dc);
        this.x = x - width / 2;
        this.y = y - height / 2;
        m_iDefaultX = this.x;
        m_iDefaultY = this.y;
        if (isAutoLocation())
            view2Model();
        else
            model2View();
        layoutLine(x, y);
    }

    /** The label moved by hand gets a leader line from (x, y) to the nearest edge of its box. */
    public void layoutLine(int x, int y)
    {
        polyline = null;
        if (!hasText() || (this.x == m_iDefaultX && this.y == m_iDefaultY))
            return;
        polyline = new com.mirafen.paint.ChartPolyline(2);
        polyline.xpoints[0] = x;
        polyline.ypoints[0] = y;
        polyline.xpoints[1] = midX();
        polyline.ypoints[1] = y < this.y ? this.y : bottom();
        polyline.npoints = 2;
    }

    /** Places the label at its default place moved by the offset its location keeps. */
    @Override
    public void model2View()
    {
        LocationModel location = getModelLocation();
        x = m_iDefaultX;
        y = m_iDefaultY;
        if (location != null)
            model2ViewXYOffset(location);
    }

    /** Writes the label's distance from its default place into its location. */
    @Override
    public void view2Model()
    {
        LocationModel location = getModelLocation();
        if (location != null)
            view2ModelXYOffset(location);
    }

    /** Moves the label by the offset of its location, in 1/4000ths of the chart's inner size. */
    public void model2ViewXYOffset(LocationModel location)
    {
        com.mirafen.paint.CellPoint offset = location.getOffset();
        com.mirafen.paint.UI inner = m_painter.getGlobalPoint();
        m_painter.getInnerSize(inner);
        x += (offset.x * inner.x + (offset.x >= 0 ? 2000 : -2000)) / 4000;
        y += (offset.y * inner.y + (offset.y >= 0 ? 2000 : -2000)) / 4000;
        m_painter.releaseGlobalPoint();
    }

    /** The label's distance from its default place, in 1/4000ths of the inner size; 0 while placed automatically. */
    public void view2ModelXYOffset(LocationModel location)
    {
        int offsetX = 0;
        int offsetY = 0;
        if (!location.isAutoLocation())
        {
            com.mirafen.paint.UI inner = m_painter.getGlobalPoint();
            m_painter.getInnerSize(inner);
            int dx = x - m_iDefaultX;
            int dy = y - m_iDefaultY;
            if (inner.x > 0)
                offsetX = (dx * 4000 + (dx >= 0 ? inner.x : -inner.x) / 2) / inner.x;
            if (inner.y > 0)
                offsetY = (dy * 4000 + (dy >= 0 ? inner.y : -inner.y) / 2) / inner.y;
            m_painter.releaseGlobalPoint();
        }
        location.setOffset(offsetX, offsetY);
    }

    /** Draws the label: its box in the label's format, then the text. */
    public void draw(DeviceContextBase dc)
    {
        if (!hasText())
            return;
        ChartLabel label = textLabel();
        paintBackground(dc, m_painter);
        dc.setFont(label.getFont());
        dc.setTextColor(label.getFontColorIndex());
        dc.drawText(text, this, 0L);
        paintOverlay(dc, m_painter);
    }

    /** The box of the label has the format of the label's own settings, none while it follows the series'. */
    @Override
    protected BackDrop getBackDrop()
    {
        return getSelection().hasLabel() ? getSelection().getLabelImpl() : null;
    }

    @Override
    protected ChartLabel getLabel()
    {
        return textLabel();
    }

    /**
     * The label whose font and colour the text takes: the point's own, else its series' labels'
     * (asking the point for its own would make it one, which the file then writes as the point's).
     */
    private ChartLabel textLabel()
    {
        ChartSelection selection = getSelection();
        Series series = selection.getSeries();
        return selection.hasLabel() || series == null ? selection.getLabelImpl() : series.getDataLabel().getLabelImpl();
    }

    /** Where the user moved the label; none while it has no format of its own. */
    @Override
    protected LocationModel getModelLocation()
    {
        return getSelection().hasLabel() ? getSelection().getLabelImpl().getLocation() : null;
    }

    @Override
    public short getSelectedType()
    {
        return 12;
    }

    @Override
    public Object getSelectedItem()
    {
        return getSelection();
    }

    @Override
    public String getSelectedTip()
    {
        return m_painter.getRscString(1073741838);
    }

    /** Deleting a selected label hides it. */
    @Override
    public void delete()
    {
        getSelection().delete();
    }

    @Override
    public boolean isSelectionPaintable()
    {
        return hasText();
    }

    /** The series index, then the point index. */
    @Override
    public void getAPISelectionParams(int[] params)
    {
        m_dataPointInfo.getAPISelectionParams(params);
    }
}
