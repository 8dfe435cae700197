package app.chart;

import chart.DataSource;
import com.mirafen.paint.ColorRef;
import com.mirafen.paint.Font;
import com.mirafen.paint.CellTextFormat;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.CopyUtil;
import com.mirafen.util.Copyable;
import com.mirafen.util.FormatOutput;
import com.mirafen.util.UndoContext;
import com.mirafen.util.ValueFormat;

/**
 * The text format of a part of a chart (the chart, the plot, the legend, a title, the tick
 * labels of an axis): its font, text style, fill, border and number format. A label whose font
 * is not set follows its parent label's; the chart's own label (ChartModel.m_label) is the root.
 * Its fill and border are those of a BackDrop.
 */
public class ChartLabel extends BackDrop
{
    /** The chart this label belongs to. */
    ChartModel model;
    /** The own font, or null to follow the parent label. */
    Font m_font;
    public CellTextFormat m_textStyle = new CellTextFormat();
    /** The number format of the values shown, or null for the source's. */
    public ValueFormat m_valueFormat;
    /** Whether the number format follows the source cells. */
    public boolean m_bValueFormatLinked = true;
    /** Whether upright text wraps by itself (else it keeps its text style's wrap setting). */
    boolean m_bAutoWordWrap = true;
    /** Whether wrapped text may break inside a word. */
    boolean m_bAllowCharacterWrap;
    /** Whether the font may be made smaller to fit while the chart lays itself out (auto scale). */
    boolean m_bAutoScaleFont = true;
    /** The manual place and size of the label, or null while it is placed automatically. */
    public LocationModel m_location;
    /** Text read for the label. */
    private final StringBuffer m_text = new StringBuffer();

    public ChartLabel(ChartModel model)
    {
        super(model);
        this.model = model;
    }

    protected ChartLabel(ChartLabel copy, ComputeContext context)
    {
        super(copy, context);
    }

    @Override
    public Copyable sharedNewInstance(ComputeContext context)
    {
        return new ChartLabel(this, context);
    }

    @Override
    public void sharedCopy(CopySource source, ComputeContext context)
    {
        ChartLabel copy = (ChartLabel) source;
        model = (ChartModel) CopyUtil.getDstCopy(copy.model, context);
        m_font = copy.m_font == null ? null : new Font(copy.m_font);
        m_textStyle = new CellTextFormat();
        m_textStyle.copy(copy.m_textStyle, context instanceof UndoContext ? (UndoContext) context : null);
        m_valueFormat = copy.m_valueFormat;
        m_bValueFormatLinked = copy.m_bValueFormatLinked;
        m_bAutoWordWrap = copy.m_bAutoWordWrap;
        m_bAllowCharacterWrap = copy.m_bAllowCharacterWrap;
        m_bAutoScaleFont = copy.m_bAutoScaleFont;
        m_text.replace(0, m_text.length(), copy.m_text.toString());
        if (copy.m_location != null)
        {
            m_location = new LocationModel();
            copyLocation(copy.m_location, m_location);
        }
        super.sharedCopy(source, context);
    }

    /** The label whose format this one follows: the chart's own label, none for that one. */
    ChartLabel getParentLabel()
    {
        return model.m_label == this ? null : model.m_label;
    }

    /**
     * Back to a label of its own defaults: the parent's font, a plain text style, an automatic
     * or no fill and border, the source's number format, and a location that is placed
     * automatically.
     */
    public void init(boolean autoFill, boolean autoLine)
    {
        m_font = null;
        m_textStyle = new CellTextFormat();
        if (autoFill)
            m_fill.setAuto();
        else
            m_fill.setNone();
        m_line.resetTo(autoLine);
        m_valueFormat = null;
        m_bValueFormatLinked = true;
        m_location = new LocationModel();
        m_location.init(false);
    }

    /** Drops the own format, so that the label follows its parent again. */
    void applyDefaultFlags()
    {
        m_font = null;
        m_textStyle = new CellTextFormat();
    }

    /** A label's format also carries its font. */
    @Override
    protected void exportFormat(ElementFormat format)
    {
        super.exportFormat(format);
        format.font = new Font(getFont());
    }

    @Override
    void importFormat(ElementFormat format)
    {
        super.importFormat(format);
        applyTextFormat(format);
    }

    /** Takes the line of the format, as setFormat does, with its colors already palette indexes. */
    public void applyFormat(ElementFormat format)
    {
        format.line.copyTo(m_line);
    }

    /** Takes the font of the format, when it has one, and its value format link, when it is set. */
    public void applyTextFormat(ElementFormat format)
    {
        if (format.font != null)
            m_font = new Font(format.font);
        if (format.valueFormatLinked != null)
            setValueFormatLinked(format.valueFormatLinked);
    }

    /** The group of the chart's book, whose locale formats the label's values. */
    public com.mirafen.util.CellGroup getGroup()
    {
        return model.getGroup();
    }

    /** The data the label's values come from. */
    DataSource getSource()
    {
        return model.getDataSource();
    }

    /** The text read for the label, or null when it has none of its own. */
    public String getText()
    {
        return m_text.length() > 0 ? m_text.toString() : null;
    }

    public void appendText(String str)
    {
        m_text.append(str);
    }

    /** Formats the label's text into the buffer. */
    public FormatOutput valueToBuffer(FormatOutput strBuffer)
    {
        strBuffer.append(m_text.toString());
        return strBuffer;
    }

    public boolean isDefaultFont()
    {
        return m_font == null;
    }

    /** The font in use: the own one, else the parent's. */
    public Font getFont()
    {
        return m_font != null ? m_font : getParentFont();
    }

    /** Gives the label its own font. */
    public void setFont(Font font)
    {
        m_font = font;
    }

    /** The palette index of the font's color. */
    public int getFontColorIndex()
    {
        ColorRef color = getFont().getColor();
        return color.isIndexOnly() ? color.getIndex() : model.getPalette().asPaletteIndex(color.getRGB(), 1);
    }

    /** The parent label's font, or a default font at the root. */
    public Font getParentFont()
    {
        ChartLabel parent = getParentLabel();
        return parent != null ? parent.getFont() : new Font();
    }

    public boolean isAutoWordWrap()
    {
        return m_bAutoWordWrap;
    }

    public boolean isAllowCharacterWrap()
    {
        return m_bAllowCharacterWrap;
    }

    /** Whether the label's font may be made smaller to fit while the chart lays itself out. */
    public boolean doReduceFont()
    {
        return m_bAutoScaleFont;
    }

    public CellTextFormat getTextStyle()
    {
        return m_textStyle;
    }


    public void setValueFormat(ValueFormat format)
    {
        m_valueFormat = format;
    }

    public void setValueFormatLinked(boolean linked)
    {
        m_bValueFormatLinked = linked;
    }

    /** True while the label shows the values in the source cells' format. */
    public boolean isDefaultValueFormat()
    {
        return m_valueFormat == null;
    }

    /** The label's location, made (automatic) when it has none. */
    public LocationModel getLocation()
    {
        if (m_location == null)
        {
            m_location = new LocationModel();
            m_location.init(false);
        }
        return m_location;
    }

    /** Makes sure the label has a location; true when it had one already. */
    public boolean checkLocation()
    {
        boolean had = m_location != null;
        getLocation();
        return had;
    }

    /** The location to set, made when the label has none. */
    public LocationModel.RWLocation createLocation()
    {
        return getLocation().getRWLocation();
    }

    /** Back to automatic placing. */
    public void clearLocation()
    {
        m_location = null;
    }

    /** True while the fill is automatic and, when checkLine is set, the border is unformatted too. */
    public boolean isDefaultBackDropFormat(boolean checkLine)
    {
        return m_fill.isAuto() && (!checkLine || m_line.isNull());
    }

    private static void copyLocation(LocationModel src, LocationModel dst)
    {
        LocationModel.RWLocation from = src.getRWLocation();
        LocationModel.RWLocation to = dst.getRWLocation();
        dst.init(from.isInner());
        to.setX(from.getX());
        to.setY(from.getY());
        if (from.usesOffset())
        {
            to.setXOffset(from.getXOffset());
            to.setYOffset(from.getYOffset());
        }
        to.setWidth(from.getWidth());
        to.setHeight(from.getHeight());
        dst.setAutoLocation(from.isAutoLocation());
        dst.setAutoSize(from.isAutoSize());
    }
}
