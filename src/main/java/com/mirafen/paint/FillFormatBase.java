package com.mirafen.paint;

import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.MissingImageMapException;

/**
 * The base of a fill format: whether it shows, its type and pattern, with the define flag of
 * each property. The colors, and whether they are automatic, are kept by the subclass. A brush
 * style code chooses the pattern: 0 is none, 1 solid, 2 to 49 a pattern.
 */
public abstract class FillFormatBase extends PaletteHolder implements PatternFormat, Copyable
{
    /**
     * The brush style codes of the patterns in the order of the pattern images of the drawing
     * cache, as ss.DrawingPatternUtil.m_patterns gives them.
     */
    private static final short[] PATTERN_IMAGE_CODES = { 19, 2, 13, 12, 36, 43, 44, 15, 18, 21, 14, 11, 37, 45,
        27, 26, 17, 3, 7, 30, 33, 29, 40, 9, 4, 22, 8, 31, 32, 28, 46, 25, 16, 23, 34, 6, 42, 47, 10, 39, 20, 24,
        35, 5, 41, 48, 49, 38 };

    /**
     * The patterns in the order of the pattern images of the drawing cache.
     */
    public static final EPattern[] m_patterns = new EPattern[PATTERN_IMAGE_CODES.length];

    static
    {
        for (int i = 0; i < m_patterns.length; i++)
        {
            m_patterns[i] = ePatterns[PATTERN_IMAGE_CODES[i] - 2];
        }
    }

    protected boolean visible;
    protected EFillType fillType;
    /** The pattern of a patterned fill, else null. */
    protected EPattern pattern;

    public FillFormatBase(PaletteProvider paletteSrc)
    {
        super(paletteSrc);
    }

    protected FillFormatBase(FillFormatBase src, ComputeContext context)
    {
        super(src, context);
        visible = src.visible;
        fillType = src.fillType;
        pattern = src.pattern;
    }

    /**
     * A visible solid fill, nothing defined.
     */
    @Override
    public void init()
    {
        super.init();
        visible = true;
        fillType = eFillSolid;
        pattern = null;
    }

    public abstract boolean isAuto();

    public abstract void setAuto(boolean auto);

    public abstract ColorRef getForeColorIndex();

    public abstract ColorRef getBackColorIndex();

    public abstract void setForeColorIndex(ColorRef foreColorIndex);

    public abstract void setBackColorIndex(ColorRef backColorIndex);

    /** Sets the foreground color by its palette index. */
    public void setForeColorIndex(int index)
    {
        setForeColorIndex(new ColorRef(index));
    }

    /** Sets the background color by its palette index. */
    public void setBackColorIndex(int index)
    {
        setBackColorIndex(new ColorRef(index));
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
        setDefineProp(eVisible, true);
    }

    public EFillType getFillType()
    {
        return fillType;
    }

    public boolean isSolid()
    {
        return fillType == eFillSolid;
    }

    public boolean isPatterned()
    {
        return fillType == eFillPatterned;
    }

    /**
     * The pattern of a patterned fill, else null.
     */
    public EPattern getPattern()
    {
        return fillType == eFillPatterned ? pattern : null;
    }

    /**
     * Makes the fill visible and solid.
     */
    public void setSolid()
    {
        setVisible(true);
        fillType = eFillSolid;
        pattern = null;
        setDefineProp(eFillType, true);
    }

    /**
     * Makes the fill visible and patterned.
     */
    public void setPattern(EPattern pattern)
    {
        setVisible(true);
        this.pattern = pattern;
        fillType = eFillPatterned;
        setDefineProp(eFillType, true);
    }

    /**
     * Sets the fill from a brush style code: 0 hides it, 1 makes it solid, 2 to 49 a pattern.
     */
    public void setPattern(short compatBrushMode) throws MissingImageMapException
    {
        if (compatBrushMode == 0)
            setVisible(false);
        else if (compatBrushMode == 1)
            setSolid();
        else
            setPattern(getEPattern(compatBrushMode));
    }

    /**
     * Sets the fill from a brush style code, and the colors of a visible fill.
     */
    public void setPattern(short compatBrushMode, ColorRef ccForeground, ColorRef ccBackground)
        throws MissingImageMapException
    {
        setPattern(compatBrushMode);
        if (compatBrushMode != 0)
        {
            setForeColorIndex(ccForeground);
            setBackColorIndex(ccBackground);
        }
    }

    /**
     * Merges the fill of another object, given by its brush style code and colors: a property
     * stays defined only while the other object agrees with it.
     */
    public void addPattern(short compatBrushMode, ColorRef ccForeground, ColorRef ccBackground)
        throws MissingImageMapException
    {
        if (isDefineProp(eVisible))
            setDefineProp(eVisible, visible == (compatBrushMode != 0));
        if (compatBrushMode == 0)
            return;
        if (isDefineProp(eFillType))
        {
            boolean same = compatBrushMode == 1 ? fillType == eFillSolid
                : fillType == eFillPatterned && pattern == getEPattern(compatBrushMode);
            setDefineProp(eFillType, same);
        }
        if (isDefineProp(eForeColor))
            setDefineProp(eForeColor, getForeColorIndex().getIndex() == ccForeground.getIndex());
        if (isDefineProp(eBackColor))
            setDefineProp(eBackColor, getBackColorIndex().getIndex() == ccBackground.getIndex());
    }

    /**
     * The pattern of a brush style code 2 to 49; any other code throws.
     */
    public EPattern getEPattern(short style) throws MissingImageMapException
    {
        if (style >= 2 && style <= 49)
            return ePatterns[style - 2];
        throw new MissingImageMapException();
    }

    /** Only fill properties belong to this set. */
    @Override
    public void validateProperty(com.mirafen.util.PropertyHolder.EProperty property)
        throws MissingImageMapException
    {
        if (!(property instanceof PatternFormat.EProperty))
            throw new MissingImageMapException();
    }

    @Override
    public void copy(CopySource source, ComputeContext context)
    {
        super.copy(source, context);
        FillFormatBase src = (FillFormatBase) source;
        visible = src.visible;
        fillType = src.fillType;
        pattern = src.pattern;
    }
}
