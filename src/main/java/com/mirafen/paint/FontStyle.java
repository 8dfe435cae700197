package com.mirafen.paint;

import com.mirafen.CellException;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopySource;
import com.mirafen.util.MissingImageMapException;
import com.mirafen.util.PropertySpec;

/**
 * Holds font attributes. Every setter also marks its property as defined, and add, get and combine
 * act only on properties by that defined or used state.
 */
public class FontStyle extends PaletteHolder implements FontStyleSpec
{
	private FontStyleSpec.EUnderline     underline;
	private boolean                  bold;
	private boolean                  italic;
	private boolean                  strikethrough;
	private boolean                  outline;
	private boolean                  shadow;
	private ColorRef     color  =  new ColorRef(0);
	private boolean                  colorAuto;
	private int                      sizeTwips;
	private String                   name;
	private int                      charSet;
	private boolean                  subscript;
	private boolean                  superscript;

	protected FontStyle(FontStyle style, ComputeContext context)
	{
		super(style,context);
	}
	public FontStyle(PaletteProvider paletteProvider) {

		super(paletteProvider);
	}
	
    /**
     * Initializes the attribute with default values.
     *
     */
	@Override
	public void init() 
	{
		super.init();
		underline = eUnderlineNone;
	}
	
    /**
     * Returns the color, converted to a palette index.
     *
     * @return The color. If <code>isColorAuto</code> is true, this value is undefined.
     */
	
	public ColorRef getColor() 
	{ 
	    // Converting changes the stored ColorRef in place, and the field itself is returned, so
	    // the caller and this style share one object.
	    toPaletteIndex(color);
	    return color; 
	}
	public ColorRef getColorIndex()
	{
	    toPaletteIndex(color);
	    return color;
	}
	
    /**
     * Returns the font name.
     *
     * @return The font name.
     */
	public String getName() 
	{ 
	    return name; 
	}
	
    /**
     * Returns the font size in points.
     *
     * @return The font size in points.
     */
	public double getSizePoints() 
	{
		// There are 20 twips to a point, so 240 twips gives 12.0 points.
		return ((double)sizeTwips)/20.;
	}
	
    /**
     * Returns the font size in twips.
     *
     * @return The font size in twips.
     */
	public int getSizeTwips() 
	{
		return sizeTwips;
	}
	public EUnderline getUnderline()
	{
		return underline;
	}
	
    /**
     * Returns true if this FontStyle is bold.
     *
     * @return True if this FontStyle is bold.
     */
	public boolean isBold()
	{
		return bold;
	}
	public boolean isColorAuto()
	{
	    return colorAuto;
	}
	public boolean isColorIndex()
	{
	    if (color.isIndexOnly())
	        return true;
	    else
	        return Palette.isPaletteColor(color.getRGB());
	}
	public boolean isItalic()
	{
		return italic;
	}
	public boolean isOutline()
	{
		return outline;
	}
	public boolean isShadow()
	{
		return shadow;
	}
	public boolean isStrikethrough()
	{
		return strikethrough;
	}
    
    /**
     * Returns the subscript setting of this attribute.
     *
     * @return True if subscript is set.
     */
	public boolean isSubscript()
	{
		return subscript;
	}
    
    /**
     * Returns the superscript setting of this attribute.
     *
     * @return True if superscript is set.
     */
	public boolean isSuperscript()
	{
		return superscript;
	}	
	public void setBold(boolean bold)	
	{
		this.bold = bold;
		setDefineProp(eBold,true);			
	}
	
    /**
     * Sets the color of this FontStyle.
     *
     * @param color The ColorRef to set.
     */
	public void setColor(ColorRef color) 
	{  
	    this.color = color; 
	    // Forces the alpha byte to fully opaque, so 0x00FF0000 is kept as 0xFFFF0000. The caller's
	    // ColorRef is stored and changed, not duplicated.
	    this.color.setRGB(this.color.getRGB() | 0xff000000); 
	    colorAuto = false; 
		setDefineProp(eColor,true);	
	}
	
    /**
     * Sets the color to automatic color.
     */
	
	public void setColorAuto() 
	{  
	    // The stored color is left untouched. Only the flag changes, and compare ignores the color
	    // while the flag is set.
	    colorAuto = true;
		setDefineProp(eColor,true);	
	}
	
    /**
     * Sets the color of this FontStyle via a palette index.
     *
     * @param colorIndex The palette index to set the font color to.
     */
	public void setColorIndex(ColorRef colorIndex)	
	{
	    // Unlike setColor, the alpha byte is kept as given.
	    color = colorIndex;
	    colorAuto = false;
	    setDefineProp(eColor,true);		
	}
	
	public void setItalic(boolean italic)
	{
		this.italic = italic;
		setDefineProp(eItalic,true);		
	}
	
    /**
     * Sets the font name for this attribute.
     *
     * @param name The font name for this attribute.
     */
	public void setName(String name) 
	{
		this.name = name;
		// A null name leaves the name property undefined.
		setDefineProp(eName,name != null);			
	}
	public void setOutline(boolean outline)
	{
		this.outline = outline;
		setDefineProp(eOutline,true);			
	}
	public void setShadow(boolean shadow)
	{
		this.shadow = shadow;
		setDefineProp(eShadow,true);		
	}
    /**
     * Sets the point size of the font.
     *
     * @param points The point size to set this font.
     *
     * @throws MissingImageMapException The point size cannot be less than zero.
     */
	public void setSizePoints(double points) throws MissingImageMapException 
	{
		// Rounds to the nearest twip, so 10.53 pt becomes 211. The cast truncates toward zero, so
		// -0.05 pt gives 0 and passes, while -0.1 pt gives -1 and is rejected.
		setSizeTwips((int)((points)*20.+0.5));
	}
    /**
     * Sets the font size in twips.
     *
     * @param sizTwips The size in twips.
     *
     * @throws MissingImageMapException The size in twips cannot be less than zero, e.g. -1.
     */
	public void setSizeTwips(int sizTwips) throws MissingImageMapException 
	{
		// Zero is accepted. Only negative sizes are rejected.
		if (sizTwips<0) 
			throw new MissingImageMapException();
		this.sizeTwips = sizTwips; 
		setDefineProp(eSize,true);		
	}
	public void setStrikethrough(boolean strikethrough) 
	{
		this.strikethrough = strikethrough;
		setDefineProp(eStrikethrough,true);				
	}
      
    /**
     * Defines subscript for this attribute. */
   
	public void setSubscript(boolean subscript)
	{
		this.subscript = subscript;
		setDefineProp(eSubscript,true);
	}
    
    /**
     * Defines superscript for this attribute. */
	public void setSuperscript(boolean superscript)
	{
		this.superscript = superscript;
		setDefineProp(eSuperscript,true);
	}
    /**
     * Sets the underline style.
     *
     * @param underline The type of underline that should be set.
     */
	public void setUnderline(FontStyleSpec.EUnderline  underline)
	{
		this.underline = underline;
		setDefineProp(eUnderline,true);				
	}
    /**
     * Merges the settings of a Font object into this attribute.
     * A property that is already in use stays defined only if it matches the font.
     * This method does not apply to superscript or subscript.
     *
     * @param font The Font.
     */
	public void add(Font font) 
	{
		// A property already in use stays defined only while it equals the font's value. Otherwise
		// the font's value is adopted. After merging several fonts, a property is defined only if
		// all of them agree. The size comes last, so a negative size, which setSizeTwips refuses,
		// ends the merge silently only after the other properties are merged.
		try {
			if (isUseProp(eName))
				setDefineProp(eName,isDefineProp(eName) && font.m_name != null && name.equals(font.m_name));
			else
				setName(font.m_name);		
			if (isUseProp(eColor))
				setDefineProp(eColor,isDefineProp(eColor) && color.equals(font.getColor()));
			else
				setColorIndex(font.getColor());	
			if (isUseProp(eBold))
				setDefineProp(eBold,isDefineProp(eBold) && bold == font.m_bBold);
			else
				setBold(font.m_bBold);
			if (isUseProp(eItalic))
				setDefineProp(eItalic,isDefineProp(eItalic) && italic == font.m_bItalic);
			else
				setItalic(font.m_bItalic);
			if (isUseProp(eUnderline))
				setDefineProp(eUnderline,isDefineProp(eUnderline) ? (font.m_bUnderline  ? underline == eUnderlineSingle : underline == eUnderlineNone) : false);
			else
				setUnderline(font.m_bUnderline  ? eUnderlineSingle : eUnderlineNone);
			if (isUseProp(eStrikethrough))
				setDefineProp(eStrikethrough,isDefineProp(eStrikethrough) && strikethrough == font.m_bStrikeout);
			else
				setStrikethrough(font.m_bStrikeout);
			if (isUseProp(eOutline))
				setDefineProp(eOutline,isDefineProp(eOutline) && outline == font.m_bOutline);
			else
				setOutline(font.m_bOutline);
			if (isUseProp(eShadow))
				setDefineProp(eShadow,isDefineProp(eShadow) && shadow == font.m_bShadow);			
			else
				setShadow(font.m_bShadow);			
			if (isUseProp(eCharSet))
				setDefineProp(eCharSet,isDefineProp(eCharSet) && charSet == font.m_iCharSet);	
			else
				setCharSet(font.m_iCharSet);
			if (isUseProp(eSize))
				setDefineProp(eSize,isDefineProp(eSize) && sizeTwips == font.m_nHeight);
			else
				setSizeTwips(font.m_nHeight);		
		}
		catch (Throwable ExpressionError) {}
	}
	public void add(Font font, FontRunList fr)
	{
		// With no runs, the single font is used. If that font is also null, nothing changes.
		if ((fr == null) || (fr.getNumFonts() < 1)) {
			if (font != null) {
				add(font);
			}
		}
		else {
			for (int i = 0; i < fr.getNumFonts(); i++) {
				add(fr.getFont(i));
			}
			
		}
	}
	public int getCharSet()
	{
		return charSet;
	}
    /**
     * Copies the settings of a Font object to this attribute.
     *
     * @param font The Font.
     */
	public void set(Font font) 
	{
		try {
		    setName(font.m_name);
	
			setColorIndex(font.getColor());
			
		    setBold(font.m_bBold);
		    setItalic(font.m_bItalic);
		    setUnderline(font.m_bUnderline  ? eUnderlineSingle : eUnderlineNone);
		    setStrikethrough(font.m_bStrikeout);
		    setOutline(font.m_bOutline);
		    setShadow(font.m_bShadow);
				
			setCharSet(font.m_iCharSet);
			// last: a negative size, which setSizeTwips refuses, ends the copy after the others
		    setSizeTwips(font.m_nHeight);		
		}
		catch (Throwable ExpressionError) {}
	}
	
	public void set(Font font, FontRunList fr) {
		
		// The first run replaces all values, and later runs are merged so that differing
		// properties become undefined.
		if ((fr == null) || (fr.getNumFonts() < 1)) {
			if (font != null) {
				set(font);
			}
		}
		else {
			set(fr.getFont(0));
			for (int i = 1; i < fr.getNumFonts(); i++) {
				add(fr.getFont(i));
			}
			
		}
	}
	
	public void set(Font font, FontRunList fr,int beg, int end) {
		
		if ((fr == null) || (fr.getNumFonts() < 1)) {
			if (font != null) {
				set(font);
			}
		}
		else {
		    // With a single run, beg and end do not matter.
		    if (fr.getNumFonts()==1)
		    {
				set(fr.getFont(0));
		    }
		    else {
		        // Positions beg through end are inclusive and each one is looked up, so a long run
		        // is merged once per position. Merging an equal value again changes nothing.
		        int startIndex = fr.findFontForPos(beg);
				set(fr.getFont(startIndex));
				for (int i = beg+1; i <= end; i++) {
					startIndex = fr.findFontForPos(i);
					add(fr.getFont(startIndex));
				}
		    }
		}
    }
	public void setCharSet(int charSet)
	{
		this.charSet = charSet;
		setDefineProp(eCharSet, true);
	}
	
    @Override
    public String toString()
    {
        return super.toString();
    }	
	@Override
	public void validateProperty(PropertySpec.EProperty eProperty) throws MissingImageMapException 
	{
		// Only font properties are valid for this set.
		if (!(eProperty instanceof FontStyleSpec.EProperty))
			throw new MissingImageMapException();
	}
	
	public void values2Indexes()
	{
	    toPaletteIndex(color);    
	}
	
	public void get(Font font) 
	{
		{
		    // Only defined properties are written. The font keeps its other values, and subscript,
		    // superscript and the auto color flag are never written.
		    if (isUsed())
		    {
				if (isDefined(eName))
					font.m_name = name;
				if (isDefined(eSize))
					font.m_nHeight = sizeTwips;
				if (isDefined(eColor))
					font.setColor(color);
				if (isDefined(eBold))
					font.m_bBold = bold;
				if (isDefined(eItalic))
					font.m_bItalic = italic;
				if (isDefined(eUnderline))
					font.m_bUnderline = underline != eUnderlineNone;
				if (isDefined(eStrikethrough))
					font.m_bStrikeout = strikethrough;
				if (isDefined(eOutline))
					font.m_bOutline = outline;
				if (isDefined(eShadow))
					font.m_bShadow = shadow;
				if (isDefined(eCharSet))
					font.m_iCharSet = charSet;
	
			}
	   }			
	}
	@Override
	public Copyable newInstance(ComputeContext context) {
        return new FontStyle(this,context);
    }
    @Override
    public void copy (CopySource src,ComputeContext context) {
        FontStyle src2D = (FontStyle)src;
        name = src2D.name;
        sizeTwips = src2D.sizeTwips; 
        // The ColorRef object is shared with the source, so in-place conversion through getColor
        // affects both.
        color = src2D.color;
        colorAuto = src2D.colorAuto;
        bold = src2D.bold;
        italic = src2D.italic;
        strikethrough = src2D.strikethrough;
        underline = src2D.underline;
        outline = src2D.outline;
        shadow = src2D.shadow;
        charSet = src2D.charSet;
        subscript = src2D.subscript;
        superscript = src2D.superscript;
        super.copy(src,context);
    }
    public void combine(FontStyle src2D) throws CellException 
    {
        if (src2D.isDefined()) {
            if (src2D.isDefined(eName))
                setName(src2D.name);
            if (src2D.isDefined(eSize))
                setSizeTwips(src2D.sizeTwips);
            if (src2D.isDefined(eColor)) {
                // Palette colors go through setColorIndex and keep their alpha. Other colors go
                // through setColor, which forces them opaque. Both getters convert the source's
                // color in place.
                if (src2D.isColorIndex())
                    setColorIndex(src2D.getColorIndex()); 
                else
                    setColor(new ColorRef(src2D.getColor()));
            }
                if (src2D.isDefined(eBold))
                setBold(src2D.bold);
            if (src2D.isDefined(eItalic))
                setItalic(src2D.italic);
            if (src2D.isDefined(eUnderline))
                setUnderline(src2D.underline);
            if (src2D.isDefined(eStrikethrough))
                setStrikethrough(src2D.strikethrough);
            if (src2D.isDefined(eOutline))
                setOutline(src2D.outline);
            if (src2D.isDefined(eShadow))
                setShadow(src2D.shadow);
            if (src2D.isDefined(eCharSet))
                setCharSet(src2D.charSet);
        }
    }
    
    private boolean colorEquals(FontStyle src2D) {
        // When both colors are auto, the stored color values are ignored.
        return colorAuto == src2D.colorAuto && 
                (colorAuto || color.equals(src2D.color));
    }
    
    @Override
    public int compare(CopySource src,ComputeContext context)
	{
	    int iResult = super.compare(src,context);
	    if (iResult != 0)
	        return iResult;
		FontStyle fs = (FontStyle)src;
		// Returns only 0 or 1, so this is an equality test and not an ordering. Name comparison
		// handles null.
		return ((name != fs.name && (name == null || !name.equals(fs.name))) || sizeTwips != fs.sizeTwips ||
				!colorEquals(fs)|| bold != fs.bold || italic != fs.italic || 
				strikethrough != fs.strikethrough || underline != fs.underline || 
			    outline != fs.outline|| shadow != fs.shadow || charSet != fs.charSet ||
			    subscript != fs.subscript || superscript != fs.superscript) ? 1 : 0;
							   
	}


}
