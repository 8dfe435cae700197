package com.mirafen.paint;

import com.mirafen.CellException;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CellValue;
import com.mirafen.util.InvalidArgumentException;
import com.mirafen.util.NumberFormatSettings;
import com.mirafen.util.NumberProperty;
import com.mirafen.util.ObjectContainer;
import com.mirafen.util.PropertyException;
import com.mirafen.util.PropertyGroup;
import com.mirafen.util.PropertySet;
import com.mirafen.util.UndoContext;
import com.mirafen.util.ValueFormat;

/**
 * The base of a cell format: the font, alignment, fill and number format of a range, each a
 * property group of the subclass, with the used and defined flags of each property addressed by
 * a short id. The set methods take one cell's values; the add methods merge the next cell's,
 * so a property stays defined only while every cell agrees on it.
 * <p>
 * Ids: 0 font name, 1 size, 2 bold, 3 italic, 4 underline, 5 strikeout, 6 font color, 7 outline,
 * 8 shadow, 9 horizontal alignment, 10 vertical alignment, 11 word wrap, 12 orientation, 13 fill
 * pattern, 14 pattern foreground, 15 pattern background, 16 value format. Subclasses map more ids
 * in getProperty and getPropertyGroup.
 */
public abstract class BaseFormat extends ObjectContainer implements CacheInfo
{
    /** Whether an unused property may still count as undefined (conditional formats). */
    private boolean undefinedAlwaysAllowed;
    private short readingOrder;
    /** Whether the reading order is set, or one that the gathered cells share. */
    private boolean readingOrderDefined;
    private CellValue sampleValue;
    /** The line of the format: its pen, and its color as set, by RGB or palette index. */
    private final Pen line = new Pen();
    private ColorRef lineColor = new ColorRef(0);
    /** The URL of the picture that fills the format, or null. */
    private String patternURL;

    public BaseFormat()
    {
    }

    protected BaseFormat(BaseFormat src, UndoContext undoContext)
    {
        super(src, undoContext);
    }

    public abstract FontFormat getFontFormat();

    public abstract AlignmentFormat getAlignFormat();

    protected abstract FillFormatBase getFillFormat();

    public abstract NumberFormatSettings getNumberFormat();

    /**
     * Back to the defaults that belong to the base; the subclass resets its groups.
     */
    public void init()
    {
        readingOrder = 0;
        readingOrderDefined = false;
        sampleValue = null;
        line.set(Pen.SOLID, 0, 0, true);
        lineColor = new ColorRef(0);
        patternURL = null;
    }

    /** The format takes any property of its groups. */
    public void validateProperty(com.mirafen.util.PropertyHolder.EProperty property) throws CellException
    {
        if (property == null)
            throw new InvalidArgumentException();
    }

    /**
     * The property of an id.
     */
    protected PropertySet.EProperty getProperty(short id) throws PropertyException
    {
        switch (id)
        {
        case 0:
            return FontStyleSpec.eName;
        case 1:
            return FontStyleSpec.eSize;
        case 2:
            return FontStyleSpec.eBold;
        case 3:
            return FontStyleSpec.eItalic;
        case 4:
            return FontStyleSpec.eUnderline;
        case 5:
            return FontStyleSpec.eStrikethrough;
        case 6:
            return FontStyleSpec.eColor;
        case 7:
            return FontStyleSpec.eOutline;
        case 8:
            return FontStyleSpec.eShadow;
        case 9:
            return Alignment.eHorizontalAlignment;
        case 10:
            return Alignment.eVerticalAlignment;
        case 11:
            return Alignment.eWordWrap;
        case 12:
            return Alignment.eOrientation;
        case 13:
            return PatternFormat.eFillType;
        case 14:
            return PatternFormat.eForeColor;
        case 15:
            return PatternFormat.eBackColor;
        case 16:
            return NumberProperty.eFormat;
        }
        throw new PropertyException();
    }

    /**
     * The group that holds the property of an id, or null for an unknown id.
     */
    protected PropertyGroup getPropertyGroup(short id)
    {
        if (id >= 0 && id <= 8)
            return getFontFormat();
        if (id >= 9 && id <= 12)
            return getAlignFormat();
        if (id >= 13 && id <= 15)
            return getFillFormat();
        if (id == 16)
            return getNumberFormat();
        return null;
    }

    private PropertyGroup groupOf(short id) throws PropertyException
    {
        PropertyGroup group = getPropertyGroup(id);
        if (group == null)
            throw new PropertyException();
        return group;
    }

    public boolean isDefineProp(short id)
    {
        try
        {
            return groupOf(id).isDefineProp(getProperty(id));
        }
        catch (PropertyException ex)
        {
            return false;
        }
    }

    public boolean isUsed(short id) throws CellException
    {
        return groupOf(id).isUseProp(getProperty(id));
    }

    public void setUsed(short id, boolean used) throws CellException
    {
        groupOf(id).setUseProp(getProperty(id), used);
    }

    /**
     * Whether the property is undefined: in use and not defined. With undefinedAlwaysAllowed an
     * unused property counts as undefined too.
     */
    public boolean isUndefined(short id) throws CellException
    {
        PropertyGroup group = groupOf(id);
        PropertySet.EProperty property = getProperty(id);
        if (!undefinedAlwaysAllowed && !group.isUseProp(property))
            return false;
        return !group.isDefineProp(property);
    }

    /**
     * Makes the property undefined or defined; either way it is in use.
     */
    public void setUndefined(short id, boolean undefined) throws CellException
    {
        groupOf(id).setDefineProp(getProperty(id), !undefined);
    }

    public boolean isUndefinedAlwaysAllowed()
    {
        return undefinedAlwaysAllowed;
    }

    public void setUndefinedAlwaysAllowed(boolean allowed)
    {
        undefinedAlwaysAllowed = allowed;
    }

    public void setAllUsed(boolean used)
    {
        getFontFormat().setAllUsed(used);
        getAlignFormat().setAllUsed(used);
        getFillFormat().setAllUsed(used);
        getNumberFormat().setAllUsed(used);
    }

    public void setAllDefined(boolean defined)
    {
        getFontFormat().setAllDefined(defined);
        getAlignFormat().setAllDefined(defined);
        getFillFormat().setAllDefined(defined);
        getNumberFormat().setAllDefined(defined);
        readingOrderDefined = defined;
    }

    public boolean isAnythingDefined()
    {
        return getFontFormat().isDefined() || getAlignFormat().isDefined() || getFillFormat().isDefined()
            || getNumberFormat().isDefined();
    }

    public boolean isFontUsed()
    {
        return getFontFormat().isUsed();
    }

    public boolean isBrushUsed()
    {
        return getFillFormat().isUsed();
    }

    public boolean isValueFormatUsed()
    {
        return getNumberFormat().isUsed();
    }

    // The values of one cell.

    public void setFont(Font font)
    {
        getFontFormat().set(font);
    }

    public void setFont(Font font, FontRunList runs)
    {
        getFontFormat().set(font, runs);
    }

    /** The font of the characters beg to end of the cell's text. */
    public void setFont(Font font, FontRunList runs, int beg, int end)
    {
        getFontFormat().set(font, runs, beg, end);
    }

    public void addFont(Font font, FontRunList runs)
    {
        getFontFormat().add(font, runs);
    }

    public void setAlignment(short horizontal, short vertical, short orientation, boolean wrap, short readingOrder)
        throws CellException
    {
        AlignmentFormat align = getAlignFormat();
        align.setHorizontalAlignment(align.getEHorizontal(horizontal));
        align.setVerticalAlignment(getEVertical(vertical));
        align.setOrientation(orientation);
        align.setWordWrap(wrap);
        this.readingOrder = readingOrder;
        readingOrderDefined = true;
    }

    /**
     * Merges another cell's alignment: each property that differs from it is no longer defined.
     */
    public void addAlignment(short horizontal, short vertical, short orientation, boolean wrap, short readingOrder)
    {
        AlignmentFormat align = getAlignFormat();
        if (align.isDefined(Alignment.eHorizontalAlignment)
            && align.getHorizontalAlignment().getValue() != horizontal)
            align.setDefineProp(Alignment.eHorizontalAlignment, false);
        if (align.isDefined(Alignment.eVerticalAlignment) && align.getVerticalAlignment().getValue() != vertical)
            align.setDefineProp(Alignment.eVerticalAlignment, false);
        if (align.isDefined(Alignment.eOrientation) && align.getOrientation() != orientation)
            align.setDefineProp(Alignment.eOrientation, false);
        if (align.isDefined(Alignment.eWordWrap) && align.isWordWrap() != wrap)
            align.setDefineProp(Alignment.eWordWrap, false);
        if (this.readingOrder != readingOrder)
        {
            this.readingOrder = 0;
            readingOrderDefined = false;
        }
    }

    /**
     * The fill of a cell: a brush style code (0 none, 1 solid, 2 to 49 a pattern) and the palette
     * indexes of its colors.
     */
    public void setPattern(short pattern, int foregroundIndex, int backgroundIndex) throws CellException
    {
        getFillFormat().setPattern(pattern, new ColorRef(foregroundIndex), new ColorRef(backgroundIndex));
    }

    public void addPattern(short pattern, int foregroundIndex, int backgroundIndex) throws CellException
    {
        getFillFormat().addPattern(pattern, new ColorRef(foregroundIndex), new ColorRef(backgroundIndex));
    }

    public void setValueFormat(ValueFormat valueFormat)
    {
        getNumberFormat().setValueFormatObject(valueFormat);
    }

    /**
     * Merges another cell's value format: a different one is no longer defined.
     */
    public void addValueFormat(ValueFormat valueFormat)
    {
        NumberFormatSettings number = getNumberFormat();
        if (number.isDefineProp(NumberProperty.eFormat) && !same(number.getValueFormatObject(), valueFormat))
            number.setDefineProp(NumberProperty.eFormat, false);
    }

    private static boolean same(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    /** The value the number format is shown with. */
    public void setValueFormatSampleValue(CellValue value)
    {
        sampleValue = value;
    }

    public CellValue getValueFormatSampleValue()
    {
        return sampleValue;
    }

    public ValueFormat getValueFormatObject()
    {
        return getNumberFormat().getValueFormatObject();
    }

    // Whole formats.

    /**
     * Takes the properties that other defines.
     */
    public void combine(BaseFormat other) throws CellException
    {
        getFontFormat().combine(other.getFontFormat());
        getAlignFormat().combine(other.getAlignFormat());
        FillFormatBase fill = getFillFormat();
        FillFormatBase otherFill = other.getFillFormat();
        if (otherFill.isDefineProp(PatternFormat.eVisible))
            fill.setVisible(otherFill.isVisible());
        if (otherFill.isDefineProp(PatternFormat.eFillType))
        {
            if (otherFill.isPatterned())
                fill.setPattern(otherFill.getPattern());
            else if (otherFill.isSolid())
                fill.setSolid();
        }
        if (otherFill.isDefineProp(PatternFormat.eForeColor))
            fill.setForeColorIndex(otherFill.getForeColorIndex());
        if (otherFill.isDefineProp(PatternFormat.eBackColor))
            fill.setBackColorIndex(otherFill.getBackColorIndex());
        if (other.getNumberFormat().isDefineProp(NumberProperty.eFormat))
            setValueFormat(other.getValueFormatObject());
    }

    /**
     * 0 when the other format has the same flags and values, else not 0.
     */
    public int compare(ArrayValue value, UndoContext undoContext)
    {
        BaseFormat other = (BaseFormat) value;
        int result = getFontFormat().compare(other.getFontFormat(), undoContext);
        if (result != 0)
            return result;
        AlignmentFormat align = getAlignFormat();
        AlignmentFormat otherAlign = other.getAlignFormat();
        if (align.compare(otherAlign, undoContext) != 0
            || align.getHorizontalAlignment() != otherAlign.getHorizontalAlignment()
            || align.getVerticalAlignment() != otherAlign.getVerticalAlignment()
            || align.isWordWrap() != otherAlign.isWordWrap() || align.getOrientation() != otherAlign.getOrientation()
            || readingOrder != other.readingOrder || readingOrderDefined != other.readingOrderDefined)
            return 1;
        if (line.isAuto() != other.line.isAuto() || line.getStyle() != other.line.getStyle()
            || line.getWeight() != other.line.getWeight() || !lineColor.equals(other.lineColor)
            || !same(patternURL, other.patternURL))
            return 1;
        FillFormatBase fill = getFillFormat();
        FillFormatBase otherFill = other.getFillFormat();
        if (fill.compare(otherFill, undoContext) != 0 || fill.isVisible() != otherFill.isVisible()
            || fill.getFillType() != otherFill.getFillType() || fill.getPattern() != otherFill.getPattern()
            || !fill.getForeColorIndex().equals(otherFill.getForeColorIndex())
            || !fill.getBackColorIndex().equals(otherFill.getBackColorIndex()))
            return 1;
        NumberFormatSettings number = getNumberFormat();
        if (number.compare(other.getNumberFormat(), undoContext) != 0
            || !same(number.getValueFormatObject(), other.getValueFormatObject()))
            return 1;
        return 0;
    }

    protected void copyFrom(ArrayValue value, UndoContext undoContext)
    {
        BaseFormat src = (BaseFormat) value;
        undefinedAlwaysAllowed = src.undefinedAlwaysAllowed;
        readingOrder = src.readingOrder;
        readingOrderDefined = src.readingOrderDefined;
        sampleValue = src.sampleValue;
        line.copy(src.line);
        lineColor = new ColorRef(src.lineColor);
        patternURL = src.patternURL;
        super.copyFrom(value, undoContext);
    }

    /**
     * Turns the colors into palette indexes before the format is applied.
     */
    public void values2Indexes()
    {
        getFontFormat().values2Indexes();
    }

    // The values, as CellFormatProperties gives them.

    public String getFontName()
    {
        return getFontFormat().getName();
    }

    /** The size in twips. */
    public int getFontSize()
    {
        return getFontFormat().getSizeTwips();
    }

    public double getFontSizeInPoints()
    {
        return getFontFormat().getSizePoints();
    }

    public int getFontColor()
    {
        return getFontFormat().getColor().getRGB();
    }

    public int getFontColorIndex()
    {
        return getFontFormat().getColorIndex().getIndex();
    }

    public boolean isFontBold()
    {
        return getFontFormat().isBold();
    }

    public boolean isFontItalic()
    {
        return getFontFormat().isItalic();
    }

    public boolean isFontUnderline()
    {
        return getFontFormat().getUnderline() != FontStyleSpec.eUnderlineNone;
    }

    public boolean isFontStrikeout()
    {
        return getFontFormat().isStrikethrough();
    }

    public boolean isFontOutline()
    {
        return getFontFormat().isOutline();
    }

    public boolean isFontShadow()
    {
        return getFontFormat().isShadow();
    }

    public short getHorizontalAlignment()
    {
        return getAlignFormat().getHorizontalAlignment().getValue();
    }

    public short getVerticalAlignment()
    {
        return getAlignFormat().getVerticalAlignment().getValue();
    }

    public boolean isWordWrap()
    {
        return getAlignFormat().isWordWrap();
    }

    public short getOrientation()
    {
        return (short) getAlignFormat().getOrientation();
    }

    public short getReadingOrder()
    {
        return readingOrder;
    }

    public boolean isReadingOrderDefined()
    {
        return readingOrderDefined;
    }

    /**
     * The brush style code of the fill: 0 none, 1 solid, else the pattern's code.
     */
    public short getPattern()
    {
        FillFormatBase fill = getFillFormat();
        if (!fill.isVisible())
            return 0;
        if (fill.isPatterned() && fill.getPattern() != null)
            return fill.getPattern().getCode();
        return 1;
    }

    public int getPatternFG()
    {
        ColorRef color = getFillFormat().getForeColorIndex();
        return color.isIndexOnly() ? getPalette().getRGB(color.getIndex()) : color.getRGB();
    }

    public int getPatternBG()
    {
        ColorRef color = getFillFormat().getBackColorIndex();
        return color.isIndexOnly() ? getPalette().getRGB(color.getIndex()) : color.getRGB();
    }

    public int getPatternFGIndex()
    {
        return getFillFormat().getForeColorIndex().getIndex();
    }

    public int getPatternBGIndex()
    {
        return getFillFormat().getBackColorIndex().getIndex();
    }

    // The setters, as CellFormatProperties gives them; each defines its property.

    public void setFontName(String name)
    {
        getFontFormat().setName(name);
    }

    /** The size in twips. */
    public void setFontSize(int twips) throws CellException
    {
        getFontFormat().setSizeTwips(twips);
    }

    public void setFontSizeInPoints(double points) throws CellException
    {
        getFontFormat().setSizePoints(points);
    }

    public void setFontColor(int rgb)
    {
        getFontFormat().setColor(new ColorRef(rgb, false));
    }

    public void setFontColorIndex(int index)
    {
        getFontFormat().setColorIndex(new ColorRef(index));
    }

    public void setFontBold(boolean bold)
    {
        getFontFormat().setBold(bold);
    }

    public void setFontItalic(boolean italic)
    {
        getFontFormat().setItalic(italic);
    }

    public void setFontUnderline(boolean underline)
    {
        getFontFormat().setUnderline(underline ? FontStyleSpec.eUnderlineSingle : FontStyleSpec.eUnderlineNone);
    }

    public void setFontStrikeout(boolean strikeout)
    {
        getFontFormat().setStrikethrough(strikeout);
    }

    public void setFontOutline(boolean outline)
    {
        getFontFormat().setOutline(outline);
    }

    public void setFontShadow(boolean shadow)
    {
        getFontFormat().setShadow(shadow);
    }

    public void setHorizontalAlignment(short code) throws CellException
    {
        AlignmentFormat align = getAlignFormat();
        align.setHorizontalAlignment(align.getEHorizontal(code));
    }

    public void setVerticalAlignment(short code) throws CellException
    {
        getAlignFormat().setVerticalAlignment(getEVertical(code));
    }

    public void setWordWrap(boolean wrap)
    {
        getAlignFormat().setWordWrap(wrap);
    }

    public void setOrientation(short orientation) throws CellException
    {
        getAlignFormat().setOrientation(orientation);
    }

    public void setReadingOrder(short order)
    {
        readingOrder = order;
        readingOrderDefined = true;
    }

    public boolean isPatternAuto()
    {
        return getFillFormat().isAuto();
    }

    public void setPatternAuto(boolean auto)
    {
        getFillFormat().setAuto(auto);
    }

    public void setPatternFG(int rgb)
    {
        getFillFormat().setForeColorIndex(new ColorRef(rgb, false));
    }

    public void setPatternBG(int rgb)
    {
        getFillFormat().setBackColorIndex(new ColorRef(rgb, false));
    }

    public void setPatternFGIndex(int index)
    {
        getFillFormat().setForeColorIndex(new ColorRef(index));
    }

    public void setPatternBGIndex(int index)
    {
        getFillFormat().setBackColorIndex(new ColorRef(index));
    }

    /** Sets the pattern's foreground to a copy of the color reference (an index or an RGB value). */
    public void setPatternFGIndex(ColorRef color)
    {
        getFillFormat().setForeColorIndex(new ColorRef(color));
    }

    public void setPatternBGIndex(ColorRef color)
    {
        getFillFormat().setBackColorIndex(new ColorRef(color));
    }

    /** Parses format text such as "0.00%", in the locale of stored formats, as the value format. */
    public void setValueFormat(String format) throws CellException
    {
        getNumberFormat().setCustomFormat(format, false);
    }

    /** Parses format text in the user's locale as the value format. */
    public void setValueFormatLocal(String format) throws CellException
    {
        getNumberFormat().setCustomFormat(format, true);
    }

    /** The value format's text in the locale of stored formats. */
    public String getValueFormat()
    {
        return getNumberFormat().getCustomFormat(false);
    }

    /** The value format's text in the user's locale. */
    public String getValueFormatLocal()
    {
        return getNumberFormat().getCustomFormat(true);
    }

    public short getValueFormatType()
    {
        return getValueFormatObject().getType();
    }

    public boolean isLineAuto()
    {
        return line.isAuto();
    }

    public void setLineAuto(boolean auto)
    {
        line.setAuto(auto);
    }

    public short getLineStyle()
    {
        return (short) line.getStyle();
    }

    public void setLineStyle(short style) throws CellException
    {
        line.setStyle(style);
    }

    public int getLineWeight()
    {
        return line.getWeight();
    }

    public void setLineWeight(int weight) throws CellException
    {
        line.setWeight(weight);
    }

    /** The RGB value of the line color; a color set by index is looked up in the palette. */
    public int getLineColor()
    {
        return lineColor.isIndexOnly() ? getPalette().getRGB(lineColor.getIndex()) : lineColor.getRGB();
    }

    /** The palette index of the line color; a color set by RGB takes the nearest index. */
    public int getLineColorIndex()
    {
        return lineColor.isIndexOnly() ? lineColor.getIndex() : getPalette().asPaletteIndex(lineColor.getRGB(), 1);
    }

    public void setLineColor(int rgb)
    {
        lineColor = new ColorRef(rgb, false);
        line.setColor(lineColor);
    }

    public void setLineColorIndex(int index)
    {
        lineColor = new ColorRef(index);
        line.setColor(lineColor);
    }

    public String getPatternURL()
    {
        return patternURL;
    }

    public void setPatternURL(String url)
    {
        patternURL = url;
    }

    /**
     * The vertical alignment of a code, 0 top to 4 distributed.
     */
    private static Alignment.EVertical getEVertical(short code) throws CellException
    {
        switch (code)
        {
        case 0:
            return Alignment.eVerticalTop;
        case 1:
            return Alignment.eVerticalCenter;
        case 2:
            return Alignment.eVerticalBottom;
        case 3:
            return Alignment.eVerticalJustify;
        case 4:
            return Alignment.eVerticalDistributed;
        }
        throw new InvalidArgumentException();
    }

    public String toString()
    {
        return getClass().getName() + "[font=" + getFontFormat() + ", value format=" + getValueFormatObject() + "]";
    }
}
