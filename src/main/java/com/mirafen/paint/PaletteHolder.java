package com.mirafen.paint;

import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.CopyUtil;
import com.mirafen.util.PropertyGroup;

public abstract class PaletteHolder extends PropertyGroup 
{
    public PaletteHolder(PaletteProvider paletteSrc)
    {
        // init() may read the palette, so it runs once the palette source is set
        super(paletteSrc, false);
        paletteSource = paletteSrc;
        init();
    }
    /**
     * Without initNow the subclass, or its owner, calls init() once the fields that init reads
     * are set (a border format's style table is made after this constructor).
     */
    protected PaletteHolder(PaletteProvider paletteSrc, boolean initNow)
    {
        super(paletteSrc, false);
        paletteSource = paletteSrc;
        if (initNow)
            init();
    }
    protected PaletteHolder(PaletteHolder ph,ComputeContext context) 
    {
    	super(ph,context);
        // The palette source is mapped to its copy within the same context.
        paletteSource = (PaletteProvider) CopyUtil.getDstCopy(ph.paletteSource,context);
    }

    protected final PaletteProvider paletteSource;

    @Override
    public void copy(CopySource src,ComputeContext context) {
        super.copy(src, context);
    }
    
    public final int getRGB(int index) 
    {
        return paletteSource.getPalette().getRGB(index);
    }
    
    public final Palette getPalette()
    {
        return paletteSource.getPalette();
    }
    
    /**
     * Works in both directions on the given object. An index-only color gets its RGB from the
     * palette, forced opaque. Otherwise the index returned for the RGB is recorded.
     */
    public void toPaletteIndex(ColorRef colorRef) {
        if (colorRef.isIndexOnly()) {
            // restore the RGB value
            colorRef.setRGB(getPalette().getRGB(colorRef.getIndex()) | 0xFF000000,false);
        } else {
            int iColor = getPalette().asPaletteIndex(colorRef.getRGB(),1);
            colorRef.setIndex(iColor);
        }
    }
}
