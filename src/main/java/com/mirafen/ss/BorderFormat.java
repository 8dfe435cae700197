package com.mirafen.ss;

import com.mirafen.paint.Palette;
import com.mirafen.paint.PaletteHolder;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopySource;
import com.mirafen.util.MissingImageMapException;
import com.mirafen.util.PropertyHolder;

import java.util.Arrays;

/**
 * Describes a cell border.
 */
public class BorderFormat extends PaletteHolder implements BorderSettings
{
	/**
	 * All allocated styles for cell borders
	 */
	private final EStyle[] styles;
	/**
	 * Border colors, either palette indexes or ARGB values
	 */
	private final int[] colors;

	protected BorderFormat(BorderFormat source, ComputeContext cc)
	{
		super(source, cc);
		styles = (EStyle[]) Helpers.shallowClone(source.styles, cc);
		colors = Helpers.clone(source.colors);
	}

	/**
	 * Seven slots indexed by EProperty.getValue(). Styles stay null until init() runs; the cell
	 * format that owns the border calls it.
	 */
	public BorderFormat(BookHolder book)
	{
		super(book, false);
		styles = new EStyle[7];
		colors = new int[7];
	}

	@Override
	public void init()
	{
		super.init();
		// Only styles are reset here. Colours keep 0.
		Arrays.fill(styles, eBorderNone);
	}

	@Override
	public Copyable newInstance(ComputeContext cc)
	{
		return new BorderFormat(this, cc);
	}
	
    /**
     * Clears all Styles and Colors
     */
	public void clearAll(){
		// Clearing marks each border as defined and changed, with no style and colour index 0. It
		// does not return the border to undefined.
		setStyleAndColorIndex(eBorderBottom, eBorderNone, 0);
		setStyleAndColorIndex(eBorderDiagDown, eBorderNone, 0);
		setStyleAndColorIndex(eBorderDiagUp, eBorderNone, 0);
		setStyleAndColorIndex(eBorderInsideHoriz, eBorderNone, 0);
		setStyleAndColorIndex(eBorderInsideVert, eBorderNone, 0);
		setStyleAndColorIndex(eBorderLeft, eBorderNone, 0);
		setStyleAndColorIndex(eBorderRight, eBorderNone, 0);
		setStyleAndColorIndex(eBorderTop, eBorderNone, 0);
	}

	/**
	 * Clear style and color for a given border
	 * 
	 * @param property the border
	 */
	public void clear(BorderSettings.EProperty property)
	{
		setStyleAndColorIndex(property, eBorderNone, 0);
	}

	/**
	 * Return the border color as an RGB value.
	 * 
	 * @param property
	 *            the border
	 * @see #isColorIndex
	 * @return An RGB color.
	 */
	public int getColor(BorderSettings.EProperty property)
	{
		// Slots may hold either a palette index or an ARGB value, and getRGB resolves either form
		// to RGB.
		return getRGB(colors[property.getValue()]);
	}

	/**
	 * Return the border color as an index into the color palette.
	 * 
	 * @param property
	 *            the border
	 * @see #isColorIndex
	 * @return Color index.
	 */
	public int getColorIndex(BorderSettings.EProperty property)
	{
		return getPalette().asPaletteIndex(colors[property.getValue()]);
	}

	/**
	 * Returns the border style.
	 * 
	 * @param property
	 *            the border
	 * @return the desired border style
	 */
	public EStyle getStyle(BorderSettings.EProperty property)
	{
		return styles[property.getValue()];
	}

	/**
	 * Returns TRUE if the border color is defined by an index; otherwise, FALSE.
	 * 
	 * @param property
	 *            the border
	 * @see #getColor
	 * @return TRUE if the border color is defined by an index; otherwise, FALSE.
	 */
	public boolean isColorIndex(BorderSettings.EProperty property)
	{
		return Palette.isPaletteColor(colors[property.getValue()]);
	}

	/**
	 * Sets the style and color for a given border.
	 * 
	 * @param property
	 *            the border
	 * @param style
	 *          the desired style of the border 
	 * @param rgb
	 *            the desired border color
	 */
	public void setStyleAndColor(BorderSettings.EProperty property, EStyle style, int rgb)
	{
		setStyle(property, style);
		setColor(property, rgb);
	}

	/**
	 * Sets the style and color index for a given border.
	 * 
	 * @param property
	 *            the border
	 * @param style
	 *          the desired style of the border
	 * @param index
	 *          the new color of border in index format
	 * @see #setColorIndex
	 */
	public void setStyleAndColorIndex(BorderSettings.EProperty property, EStyle style, int index)
	{
		setStyle(property, style);
		setColorIndex(property, index);
	}

	/**
	 * true if the given border has the style with the given code
	 * 
	 * @param property
	 *            the border
	 * @param styleIndex
	 *            the border style code
	 * @return true if the given border has the style with the given code
	 */
	public boolean isSameStyle(BorderSettings.EProperty property, short styleIndex)
	{
		// An unknown style code yields false rather than an exception.
		try
		{
			EStyle style = styleFromCode(styleIndex);
			EStyle myStyle = getStyle(property);
			return  myStyle == style;
		}
		catch (MissingImageMapException e)
		{
			// unknown border style code
		}
		return false;
	}

	/**
	 * Sets the border color of the specified border of the cell
	 * 
	 * @param property
	 *            the border
	 * @param rgb
	 *            the RGB color
	 */
	public void setColor(BorderSettings.EProperty property, int rgb)
	{
		// The top byte is forced to 0xff, so 0x00FF00 is stored as 0xFF00FF00. setColorIndex
		// stores its value unchanged, and isColorIndex relies on Palette.isPaletteColor to tell
		// the two forms apart.
		colors[property.getValue()] = rgb | 0xff000000;
		setDefineProp(property, true);
		setChangeProp(property, true);
	}

	/**
	 * Sets the border color index for a given border. Indices reference colors in the palette.
	 * 
	 * @param property
	 *            the border
	 * @param index
	 *            the desired color index
	 */
	public void setColorIndex(BorderSettings.EProperty property, int index)
	{
		colors[property.getValue()] = index;
		setDefineProp(property, true);
		setChangeProp(property, true);
	}

	/**
	 * Sets the style of the border
	 * 
	 * @param property
	 *            the border
	 * @param styleIndex
	 *            the border style code
	 */
	public void setStyle(BorderSettings.EProperty property, short styleIndex) throws MissingImageMapException
	{
		// Throws MissingImageMapException for codes outside 0 to 13.
		setStyle(property, styleFromCode(styleIndex));
	}

	public void setStyle(BorderSettings.EProperty property, EStyle style)
	{
		styles[property.getValue()] = style;
		setDefineProp(property, true);
		setChangeProp(property, true);
	}

	/**
	 * Sets the style and color index for a given border.
	 * 
	 * @param property
	 *            the border
	 * @param styleCode
	 *            the border style code
	 * @param index
	 *            the new color of border in index format
	 * @see #setColorIndex
	 */
	public void setStyleAndColorIndex(BorderSettings.EProperty property, short styleCode, int index) throws MissingImageMapException
	{
		setStyleAndColorIndex(property, styleFromCode(styleCode), index);
	}

	@Override
	public String toString()
	{
		return super.toString();
	}

	@Override
	public void validateProperty(PropertyHolder.EProperty property) throws MissingImageMapException
	{
		// Only BorderSettings properties are accepted. Any other property type throws.
		if (!(property instanceof BorderSettings.EProperty))
			throw new MissingImageMapException();

	}

	/**
	 * Rewrites every slot, including those with no style, as a palette index. The previous ARGB
	 * values are not kept.
	 */
	public void values2Indexes()
	{
		for (int i = 0; i < colors.length; i++)
		    colors[i] = getPalette().asPaletteIndex(colors[i],0);
	}

	protected EStyle styleFromCode(short code) throws MissingImageMapException
	{
		switch (code)
		{
			case 0:
				return eBorderNone;
			case 1:
				return eBorderThin;
			case 2:
				return eBorderMedium;
			case 3:
				return eBorderDashed;
			case 4:
				return eBorderDotted;
			case 5:
				return eBorderThick;
			case 6:
				return eBorderDouble;
			case 7:
				return eBorderHair;
			case 8:
				return eBorderMediumDashed;
			case 9:
				return eBorderDashDot;
			case 10:
				return eBorderMediumDashDot;
			case 11:
				return eBorderDashDotDot;
			case 12:
				return eBorderMediumDashDotDot;
			case 13:
				return eBorderSlantedDashDot;
		}
		throw new MissingImageMapException();
	}

	@Override
	public void copy(CopySource source, ComputeContext cc)
	{
		super.copy(source, cc);
		BorderFormat fs = (BorderFormat) source;
		System.arraycopy(fs.styles, 0, styles, 0, styles.length);
		System.arraycopy(fs.colors, 0, colors, 0, colors.length);
	}

	/**
	 * Combines two formats
	 * 
	 * @param formatSrc
	 *            format to combine
	 */
	public void combine(BorderFormat formatSrc)
	{
		// Copies only the borders the source defines. Raw colour values are copied through
		// setStyleAndColorIndex, so ARGB values stay ARGB and the copied borders become defined
		// here.
		if (formatSrc.isDefined())
		{
			if (formatSrc.isDefined(eBorderBottom))
				setStyleAndColorIndex(eBorderBottom, formatSrc.styles[0], formatSrc.colors[0]);
			if (formatSrc.isDefined(eBorderDiagUp))
				setStyleAndColorIndex(eBorderDiagUp, formatSrc.styles[1], formatSrc.colors[1]);
			if (formatSrc.isDefined(eBorderDiagDown))
				setStyleAndColorIndex(eBorderDiagDown, formatSrc.styles[1], formatSrc.colors[1]);
			if (formatSrc.isDefined(eBorderInsideHoriz))
				setStyleAndColorIndex(eBorderInsideHoriz, formatSrc.styles[2], formatSrc.colors[2]);
			if (formatSrc.isDefined(eBorderInsideVert))
				setStyleAndColorIndex(eBorderInsideVert, formatSrc.styles[3], formatSrc.colors[3]);
			if (formatSrc.isDefined(eBorderLeft))
				setStyleAndColorIndex(eBorderLeft, formatSrc.styles[4], formatSrc.colors[4]);
			if (formatSrc.isDefined(eBorderRight))
				setStyleAndColorIndex(eBorderRight, formatSrc.styles[5], formatSrc.colors[5]);
			if (formatSrc.isDefined(eBorderTop))
				setStyleAndColorIndex(eBorderTop, formatSrc.styles[6], formatSrc.colors[6]);

		}
	}

	@Override
	public int compare(CopySource source, ComputeContext cc)
	{
		int super_compare = super.compare(source, cc);
		if (super_compare != 0)
			return super_compare;
		
		BorderFormat fs =  (BorderFormat) source;
		// Styles are compared by identity. Colours are compared only where this format has a style
		// other than none, so colour differences on empty borders are ignored. Any difference
		// returns 1.
		for (int i=0; i< styles.length; i++)
		{
			if (this.styles[i] != fs.styles[i])
				return 1 ; 
		}		
		
		for (int i=0; i< colors.length; i++)
			if(styles[i] != eBorderNone ) 
			{
				if (this.getRGB(this.colors[i]) !=  fs.getRGB(fs.colors[i]) )
					return 1 ; 
			}
	

		return 0;
	}

}
