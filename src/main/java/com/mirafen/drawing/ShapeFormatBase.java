package com.mirafen.drawing;

import com.mirafen.CellException;
import com.mirafen.paint.CacheInfo;
import com.mirafen.paint.ColorRef;
import com.mirafen.paint.Fill;
import com.mirafen.paint.Palette;
import com.mirafen.paint.Pen;
import com.mirafen.util.CellGroup;

/**
 * The format of shapes as the public format objects edit it: its fill, line and shadow. put
 * reads a shape's format into this one, add merges another shape's into it, get applies it to a
 * shape (as ShapeImpl.getFormat and setFormat use them); subclasses add text, placement and
 * protection.
 */
public class ShapeFormatBase implements ShapeFormat, CacheInfo
{
    protected final ShapeFormatOwner owner;
    protected final FillFormatImpl fill;
    /** The line: its style (solid or the null style), RGB color and weight in twips. */
    protected final Pen line = new Pen();
    /** Whether the line is set on this format, and so applied by get. */
    protected boolean lineDefined;
    protected boolean shadow;
    /** Whether the shadow is set on this format, and so applied by get. */
    protected boolean shadowDefined;
    /** The gradient as a file stored it, kept for writing it back. */
    private String gradient;

    protected ShapeFormatBase(ShapeFormatOwner owner)
    {
        this.owner = owner;
        this.fill = new FillFormatImpl(owner);
    }

    public CellGroup getGroup()
    {
        return owner.getDrawingGroup().getGroup();
    }

    public Palette getPalette()
    {
        return owner.getPalette();
    }

    /** The parts of this format take what the drawing group accepts. */
    public void validateProperty(EProperty property) throws CellException
    {
        owner.validateProperty(property);
    }

    public FillFormatImpl fill()
    {
        return fill;
    }

    public void get(ShapeImpl shape)
    {
        fill.get(shape);
        if (lineDefined) {
            shape.putBool((short) 508, !line.isNull());
            shape.putInt((short) 448, toMsoColor());
            shape.putInt((short) 459, line.getWidthEMUs());
        }
        if (shadowDefined)
            shape.putBool((short) 574, shadow);
    }

    public void put(ShapeImpl shape) throws CellException
    {
        fill.put(shape);
        int color = shape.getInt((short) 448);
        line.set(shape.getBool((short) 508) ? Pen.SOLID : Pen.NULL_STYLE,
                ShapeUtils.getRGB(getPalette(), color, 0) | 0xFF000000, 0,
                ShapeUtils.isAutomaticColor(getPalette(), color));
        line.setWidthEMUs(shape.getInt((short) 459));
        lineDefined = true;
        shadow = shape.getBool((short) 574);
        shadowDefined = true;
    }

    /** A line or shadow stays defined only while every shape merged has the same. */
    public void add(ShapeImpl shape) throws CellException
    {
        fill.add(shape);
        if (lineDefined)
            lineDefined = line.isNull() != shape.getBool((short) 508)
                    && line.getWidthEMUs() == shape.getInt((short) 459) / 635 * 635
                    && line.getColor() == (ShapeUtils.getRGB(getPalette(), shape.getInt((short) 448), 0) | 0xFF000000);
        if (shadowDefined)
            shadowDefined = shadow == shape.getBool((short) 574);
    }

    /**
     * The line color as the shape stores it: an automatic line takes palette index 0, a pen color
     * with its alpha byte set is RGB, any other is a palette index.
     */
    private int toMsoColor()
    {
        if (line.isAuto())
            return ShapeUtils.getMsoColor(getPalette(), 0);
        if ((line.getColor() & 0xFF000000) != 0)
            return ShapeUtils.flipRGB(line.getColor()) & 0x00FFFFFF;
        return ShapeUtils.getMsoColor(getPalette(), line.getColor());
    }

    /** Reads the format of the first shape of the range, then merges the others into it. */
    public void loadFrom(ShapeRangeImpl range) throws CellException
    {
        for (int i = 0; i < range.getSize(); i++) {
            if (i == 0)
                put(range.shapes[i]);
            else
                add(range.shapes[i]);
        }
    }

    /** Applies the format to every shape of the range. */
    public void applyTo(ShapeRangeImpl range)
    {
        for (int i = 0; i < range.getSize(); i++)
            get(range.shapes[i]);
    }

    public boolean isFillUsed()
    {
        return true;
    }

    public boolean isLineUsed()
    {
        return true;
    }

    /** The fill as the file readers and writers see it: what is set on it is set on this format. */
    public Fill getFill()
    {
        return new ShapeFill();
    }

    /** The line; what is set on it is applied with the format, so handing it out defines it. */
    public Pen getPen()
    {
        lineDefined = true;
        return line;
    }

    /** True while the fill and the line are automatic and there is no shadow. */
    public boolean isDefaultFormat()
    {
        return fill.isAuto() && (line.isAuto() || !lineDefined) && !shadow;
    }

    /** A new shape of a 2007 file starts with the automatic fill and line and no shadow. */
    public void setExcel2007ShapePropertiesDefaults()
    {
        setAuto();
        setShadow(false);
    }

    public boolean isShadow()
    {
        return shadow;
    }

    public void setShadow(boolean shadow)
    {
        this.shadow = shadow;
        shadowDefined = true;
    }

    public void setAuto()
    {
        fill.setAuto(true);
        line.set(Pen.SOLID, 0, line.getWeight(), true);
        lineDefined = true;
    }

    /** The fill format seen through paint.Fill: colors are RGB, a pattern is its image index. */
    private class ShapeFill implements Fill
    {
        public boolean isAuto()
        {
            return fill.isAuto();
        }

        public boolean isSolid()
        {
            return fill.isVisible() && fill.isSolid();
        }

        public void setSolid(int color)
        {
            fill.setSolid();
            fill.setForeColor(new ColorRef(color, false));
        }

        public boolean isPattern()
        {
            return fill.isVisible() && fill.isPatterned();
        }

        public void setPattern(int patternIndex, int foregroundColor, int backgroundColor)
        {
            fill.setPattern(FillFormatImpl.m_patterns[patternIndex]);
            fill.setForeColor(new ColorRef(foregroundColor, false));
            fill.setBackColor(new ColorRef(backgroundColor, false));
        }

        public int getPattern()
        {
            return FillFormatImpl.getPatternImageIndex(fill.getPattern());
        }

        public int getForegroundColor()
        {
            return fill.getForeColor().getRGB();
        }

        public int getBackgroundColor()
        {
            return fill.getBackColor().getRGB();
        }

        public boolean isTransparent()
        {
            return !fill.isVisible();
        }

        public void setTransparent()
        {
            fill.setVisible(false);
        }

        public double getTransparent()
        {
            return 1.0 - fill.getOpacity();
        }

        public void setTransparent(double transparency)
        {
            fill.setOpacity(1.0 - transparency);
        }

        public String getGradientString()
        {
            return gradient;
        }

        public void setGradientString(String gradient)
        {
            ShapeFormatBase.this.gradient = gradient;
        }
    }
}
