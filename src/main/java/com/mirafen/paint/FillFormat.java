package com.mirafen.paint;

import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;

/**
 * The fill of a cell format: a FillFormatBase whose fore and back colors are palette colors,
 * kept here, with a flag for automatic colors.
 */
public class FillFormat extends FillFormatBase
{
    private ColorRef foreColor;
    private ColorRef backColor;
    private boolean auto;

    public FillFormat(PaletteProvider paletteSrc)
    {
        super(paletteSrc);
    }

    protected FillFormat(FillFormat src, ComputeContext context)
    {
        super(src, context);
    }

    /**
     * A visible solid fill, foreground index 64 and background index 65 (the window colors),
     * not automatic.
     */
    @Override
    public void init()
    {
        super.init();
        foreColor = new ColorRef(64);
        backColor = new ColorRef(65);
        auto = false;
    }

    public boolean isAuto()
    {
        return auto;
    }

    public void setAuto(boolean auto)
    {
        this.auto = auto;
        setDefineProp(eAuto, true);
    }

    /** The foreground color, with its RGB taken from the palette. */
    public ColorRef getForeColorIndex()
    {
        ColorRef color = new ColorRef(foreColor);
        toPaletteIndex(color);
        return color;
    }

    public ColorRef getBackColorIndex()
    {
        ColorRef color = new ColorRef(backColor);
        toPaletteIndex(color);
        return color;
    }

    public void setForeColorIndex(ColorRef foreColorIndex)
    {
        foreColor = new ColorRef(foreColorIndex);
        setDefineProp(eForeColor, true);
    }

    public void setBackColorIndex(ColorRef backColorIndex)
    {
        backColor = new ColorRef(backColorIndex);
        setDefineProp(eBackColor, true);
    }

    @Override
    public Copyable newInstance(ComputeContext context)
    {
        return new FillFormat(this, context);
    }

    @Override
    public void copy(CopySource source, ComputeContext context)
    {
        super.copy(source, context);
        FillFormat src = (FillFormat) source;
        foreColor = new ColorRef(src.foreColor);
        backColor = new ColorRef(src.backColor);
        auto = src.auto;
    }
}
