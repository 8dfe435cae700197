/*
 * Keeps a shape's fill format (visibility, fill type, colours, opacity, pattern, texture and
 * gradient) and moves it to and from a PropertySet. Each setter updates a field and marks its
 * property defined with setDefineProp. getProperties writes only the defined properties unless
 * asked for all, and putProperties loads the values and marks them defined. addProperties keeps a
 * property defined only while each further PropertySet agrees with it, so successive calls narrow
 * the flags to the values all inputs share. Compatibility brush codes are turned into preset
 * textures, user textures, gradients or patterns, and codes outside the tables raise
 * MissingImageMapException.
 */
package com.mirafen.drawing;

import com.mirafen.paint.Brush;
import com.mirafen.paint.ColorRef;
import com.mirafen.util.Copyable;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.MissingImageMapException;

/*
 * Fill format of a shape, read from and written to its drawing
 * properties.
 */

public class FillFormatImpl extends com.mirafen.paint.FillFormatBase
    implements FillFormat, LineStyle
{

    // gradient, texture and picture data
    protected boolean m_bTextureUserDefined;
    protected double m_dGradientDegree;
    protected EGradient m_gradient;
    protected EGradientColor m_gradientColor;
    protected ETexture m_texture;
    protected short m_sGradientVariant;
    protected String m_strPicture;
    protected String m_strTexture;

    /**
     * The stored colour forms written to properties 385 and 387: setters convert with flipRGB or
     * getMsoColor, and getters decode them through the palette.
     */
    protected int m_fillColor;
    protected int m_fillBackColor;
    protected double m_fOpacity;

    protected DrawingGroupProvider m_formatHolder;

    /**
     * The holder is kept so that newInstance can build a copy on the same holder and so that
     * getDrawingGroup can reach the group.
     */
    public FillFormatImpl(DrawingGroupProvider formatHolder)
    {
	super(formatHolder);
	m_formatHolder = formatHolder;
    }

    public EGradientColor getGradientColorType()
    {
	return m_gradientColor;
    }

    /**
     * Returns the angle for a linear gradient.
     */
    public double getGradientDegree()
    {
	return m_dGradientDegree;
    }

    /**
     * Returns the gradient style.
     */
    public EGradient getGradientStyle()
    {
	return m_gradient;
    }

    /**
     * Returns the gradient variant.
     */
    public short getGradientVariant()
    {
	return m_sGradientVariant;
    }

    /**
     * Returns the fill opacity.
     */
    public double getOpacity()
    {
	return m_fOpacity;
    }

    /**
     * Returns the name of the fill pattern. Returns null if the fill
     * does not consist of a pattern.
     */
    public String getPatternName()
    {
	// Patterned fills only. The current pattern is looked up in m_patterns by a linear search, and
	// its position indexes the cache's pattern list; an unlisted pattern gives null.
	if (fillType != eFillPatterned)
	{
	    return null;
	}
	for (int i = 0; i < m_patterns.length; i++)
	{
	    if (pattern == m_patterns[i])
	    {
		return getDrawingCache().getPattern(i).getName();
	    }
	}
	return null;
    }


    /**
     * Returns the name of the user picture.
     */
    public String getPictureName()
    {
	return m_strPicture;
    }


    /**
     * Returns the preset texture.
     */
    public ETexture getPresetTexture()
    {
	return m_texture;
    }

    /**
     * Returns the name of the user texture.
     */
    public String getTextureName()
    {
	return m_strTexture;
    }

    /**
     * Returns true if the fill color is automatic; otherwise,
     * returns false.
     */
    @Override
    public boolean isAuto()
    {
	// Only the foreground colour decides whether the fill counts as automatic.
	return ShapeUtils.isAutomaticColor(getPalette(), m_fillColor);
    }

    /**
     * Returns true if the texture type is user-defined;
     * otherwise, returns false.
     */
    public boolean isTextureTypeUser()
    {
	return m_bTextureUserDefined;
    }

    /**
     * Specifies whether the fill colors are automatic.
     */
    @Override
    public void setAuto(boolean auto)
    {
	// With auto true, the fill becomes solid and both colours become palette index 1. With auto
	// false while the fill is currently automatic, each colour is rewritten as the palette RGB at
	// its current index, keeping that index. In both cases the fill is made visible and eAuto is
	// marked defined.
	setVisible(true);
	if (auto)
	{
	    setSolid();
	    setForeColorIndex(new ColorRef(1));
	    setBackColorIndex(new ColorRef(1));
	}
	else if (isAuto())
	{
	    setForeColor(new ColorRef(getPalette().getRGB(getForeColorIndex().getIndex()),
				    getForeColorIndex().getIndex()));
	    setBackColor(new ColorRef(getPalette().getRGB(getBackColorIndex().getIndex()),
				    getBackColorIndex().getIndex()));
	}
	setDefineProp(eAuto, true);
    }

    /**
     * Defines the fill opacity.
     */
    public void setOpacity(double value)
    {
	m_fOpacity = value;
	setDefineProp(eOpacity, true);
    }

    /**
     * Defines a pattern as the fill.
     */
    @Override
    public void setPattern(com.mirafen.paint.PatternFormat.EPattern pattern)
    {
	// After the base class stores the pattern, its image is registered in the image table, and
	// that id replaces m_patternImageId.
	super.setPattern(pattern);
	createPatternImage(pattern);
    }


    /**
     * Defines a preset texture as the fill.
     */
    public void setPresetTexture(ETexture index)
    {
	setVisible(true);
	m_texture = index;
	// Preset and user textures share eFillTextured; this flag is what tells them apart.
	fillType = eFillTextured;
	m_bTextureUserDefined = false;
	setDefineProp(eFillType, true);
    }

    /**
     * Defines the two-color gradient pattern for the fill.
     */
    public void setTwoColorGradient(EGradient style, short variant)
    {
	setVisible(true);
	m_gradient = style;
	m_sGradientVariant = variant;
	fillType = eFillGradient;
	setDefineProp(eFillType, true);
    }


    /**
     * Defines the user texture for the fill.
     */
    public void setUserTexture(String fileName)
    {
        m_strTexture = fileName;
        // A null name hides the fill but leaves fillType and the flags as they were; a non-null
        // name switches to a user texture and shows the fill.
        if (fileName == null)
        {
	    setVisible(false);
        }
        else
        {
	    m_bTextureUserDefined = true;
	    fillType = eFillTextured;
	    setDefineProp(eFillType, true);
	    setVisible(true);
        }
    }

    @Override
    public ColorRef getBackColor()
    {
	// Both back-colour getters build the same ColorRef: the RGB with 0x00ffffff as its fallback,
	// and the palette index with 5 as its fallback.
	return new ColorRef(ShapeUtils.getRGB(getPalette(), m_fillBackColor, 0x00ffffff),
		ShapeUtils.getPaletteIndex(getPalette(), m_fillBackColor, 5));
    }

    @Override
    public ColorRef getBackColorIndex()
    {
	return new ColorRef(ShapeUtils.getRGB(getPalette(), m_fillBackColor, 0x00ffffff),
		ShapeUtils.getPaletteIndex(getPalette(), m_fillBackColor, 5));
    }

    @Override
    public ColorRef getForeColor()
    {
	return new ColorRef(ShapeUtils.getRGB(getPalette(), m_fillColor, 0x00ffffff),
			    ShapeUtils.getPaletteIndex(getPalette(), m_fillColor, 5));
    }

    @Override
    public ColorRef getForeColorIndex()
    {
	return new ColorRef(ShapeUtils.getRGB(getPalette(), m_fillColor, 0x00ffffff),
			    ShapeUtils.getPaletteIndex(getPalette(), m_fillColor, 5));
    }

    @Override
    public boolean isBackColorIndex()
    {
	return ShapeUtils.hasPaletteIndex(m_fillBackColor);
    }

    @Override
    public boolean isForeColorIndex()
    {
	return ShapeUtils.hasPaletteIndex(m_fillColor);
    }

    public boolean isCustomColorAllowed()
    {
        return true;
    }

    @Override
    public void setBackColor(ColorRef backForeColor)
    {
        // The public colour setters make the fill visible first; the NoSetVisible variants change
        // only the colour and its defined flag.
        setVisible(true);
        setBackColorNoSetVisible(backForeColor.getRGB());
    }

    @Override
    public void setBackColorIndex(ColorRef backForeColorIndex)
    {
        setVisible(true);
        setBackColorIndexNoSetVisible(backForeColorIndex.getIndex());
    }

    @Override
    public void setForeColor(ColorRef foreColor)
    {
        setVisible(true);
        setForeColorNoSetVisible(foreColor.getRGB());
    }

    @Override
    public void setForeColorIndex(ColorRef foreColorIndex)
    {
        setVisible(true);
        setForeColorIndexNoSetVisible(foreColorIndex.getIndex());
    }

    /**
     * Specifies whether the fill is visible.
     */
    @Override
    public void setVisible(boolean visible)
    {
	this.visible = visible;
	setDefineProp(eVisible, true);
    }

    @Override
    public Copyable newInstance(ComputeContext context)
    {
        // The new instance shares this object's holder; copy then fills in the field values.
        return new FillFormatImpl(m_formatHolder);
    }
    
    @Override
    public void copy(CopySource source, ComputeContext context)
    {
	// The base class copies its own fields first, and the cast throws when source is not a
	// FillFormatImpl.
	super.copy(source, context);
        FillFormatImpl src = (FillFormatImpl)source;
	m_patternImageId = src.m_patternImageId;
	m_fillColor = src.m_fillColor;
	m_fillBackColor = src.m_fillBackColor;
	m_fOpacity = src.m_fOpacity;
	m_bTextureUserDefined = src.m_bTextureUserDefined;
	m_dGradientDegree = src.m_dGradientDegree;
	m_gradient = src.m_gradient;
	m_gradientColor = src.m_gradientColor;
	m_texture = src.m_texture;
	m_sGradientVariant = src.m_sGradientVariant;
	m_strPicture = src.m_strPicture;
	m_strTexture = src.m_strTexture;
    }
    
    public final DrawingGroup getDrawingGroup()
    {
	return m_formatHolder.getDrawingGroup();
    }

    @Override
    public void addPattern(short compatBrushMode, com.mirafen.paint.ColorRef ccForeground, com.mirafen.paint.ColorRef ccBackground)
	throws MissingImageMapException
    {
	// Standard textures become presets and gradients become two-colour gradients, each taking both
	// colours by palette index. Named textures call setUserTexture(null), which only hides the
	// fill. Any other code goes to the base class.
	if (Brush.isStandardTexture(compatBrushMode))
	{
	    setPresetTexture(getETexture(compatBrushMode));
	    setForeColorIndex(ccForeground);
	    setBackColorIndex(ccBackground);
	}
	else if (Brush.isNamedTexture(compatBrushMode))
	{
            setUserTexture(null);
	}
	else if (Brush.isGradient(compatBrushMode))
	{
	    setTwoColorGradient(getEGradient(compatBrushMode), getEGradientVariant(compatBrushMode));
	    setForeColorIndex(ccForeground);
	    setBackColorIndex(ccBackground);
	}
	else
	{
	    super.addPattern(compatBrushMode, ccForeground, ccBackground);
	}
    }

    public short getCompatGradient()
    {
	// This inverts getEGradient and getEGradientVariant. For the linear styles, variants below 3
	// pick the first code and 3 or more the second, so horizontal with variant 4 gives 55. The
	// corner variants map 1→59, 2→61, 3→62, 4→60. Anything else, including centre gradients, gives
	// 63, so code 64 comes back as 63.
	if (m_gradient == eGradientHorizontal)
	{
	    return m_sGradientVariant >= 3 ? (short) 55 : (short) 51;
	}
	else if (m_gradient == eGradientVertical)
	{
	    return m_sGradientVariant >= 3 ? (short) 56 : (short) 52;
	}
	else if (m_gradient == eGradientDiagonalUp)
	{
	    return m_sGradientVariant >= 3 ? (short) 57 : (short) 53;
	}
	else if (m_gradient == eGradientDiagonalDown)
	{
	    return m_sGradientVariant >= 3 ? (short) 58 : (short) 54;
	}
	else if (m_gradient == eGradientFromCorner)
	{
	    if (m_sGradientVariant == 1)
	    {
		return 59;
	    }
	    else if (m_sGradientVariant == 2)
	    {
		return 61;
	    }
	    else if (m_sGradientVariant == 3)
	    {
		return 62;
	    }
	    else if (m_sGradientVariant == 4)
	    {
		return 60;
	    }
	}
	return 63;
    }

    public void setBackColorNoSetVisible(int color)
    {
	// The RGB from the caller is converted with flipRGB, while the index setters below look the
	// palette index up with getMsoColor.
	this.m_fillBackColor = ShapeUtils.flipRGB(color);
	setDefineProp(eBackColor, true);
    }

    public void setBackColorIndexNoSetVisible(int paletteIndex)
    {
	this.m_fillBackColor = ShapeUtils.getMsoColor(getPalette(), paletteIndex);
	setDefineProp(eBackColor, true);
    }

    public void setForeColorNoSetVisible(int color)
    {
	this.m_fillColor = ShapeUtils.flipRGB(color);
	setDefineProp(eForeColor, true);
    }

    public void setForeColorIndexNoSetVisible(int paletteIndex)
    {
	this.m_fillColor = ShapeUtils.getMsoColor(getPalette(), paletteIndex);
	setDefineProp(eForeColor, true);
    }

    @Override
    public void setPattern(short compatBrushMode)
	throws MissingImageMapException
    {
	// Follows the same dispatch as addPattern, but leaves the colours untouched.
	if (Brush.isStandardTexture(compatBrushMode))
	{
	    setPresetTexture(getETexture(compatBrushMode));
	}
	else if (Brush.isNamedTexture(compatBrushMode))
	{
            setUserTexture(null);
	}
	else if (Brush.isGradient(compatBrushMode))
	{
	    setTwoColorGradient(getEGradient(compatBrushMode), getEGradientVariant(compatBrushMode));
	}
	else
	{
	    super.setPattern(compatBrushMode);
	}
    }

    @Override
    public void setPattern(short compatBrushMode, com.mirafen.paint.ColorRef ccForeground, com.mirafen.paint.ColorRef ccBackground)
	throws MissingImageMapException
    {
	if (Brush.isStandardTexture(compatBrushMode))
	{
	    setPresetTexture(getETexture(compatBrushMode));
	    setForeColorIndex(ccForeground);
	    setBackColorIndex(ccBackground);
	}
	else if (Brush.isNamedTexture(compatBrushMode))
	{
            setUserTexture(null);
	}
	else if (Brush.isGradient(compatBrushMode))
	{
	    setTwoColorGradient(getEGradient(compatBrushMode), getEGradientVariant(compatBrushMode));
	    setForeColorIndex(ccForeground);
	    setBackColorIndex(ccBackground);
	}
	else
	{
	    super.setPattern(compatBrushMode, ccForeground, ccBackground);
	}
    }

    @Override
    public void validateProperty(com.mirafen.util.PropertyOwner.EProperty property)
	throws com.mirafen.util.MissingImageMapException
    {
	// A missing image map is tolerated only for PatternFormat properties; for any other property
	// the exception is rethrown.
	try
	{
	    super.validateProperty(property);
	}
	catch (com.mirafen.util.MissingImageMapException ex)
	{
	    if (!(property instanceof com.mirafen.paint.PatternFormat.EProperty))
	    {
		throw ex;
	    }
	}
    }

    /**
     * The one-based image table id of the pattern image; it is written to and read from property
     * 390.
     */
    private int m_patternImageId;

    protected void createPatternImage(com.mirafen.paint.PatternFormat.EPattern pattern)
    {
	// registers the pattern image and keeps its one-based id
	m_patternImageId =
		getDrawingGroup().m_imageTable.makeNewIndex(
		new ImageData(getDrawingCache().getPattern(getPatternImageIndex(pattern)))) + 1;
    }

    public static int getPatternImageIndex(com.mirafen.paint.PatternFormat.EPattern pattern)
    {
	for (int i = 0; i < m_patterns.length; i++)
	{
	    if (pattern == m_patterns[i])
	    {
		return i;
	    }
	}
	// An unlisted pattern yields 0, which selects the first cache pattern.
	return 0;
    }

    protected void putPatternImageProperties(PropertySet out)
    {
	// Reads the id from the given set, looks up its image, and recovers the pattern whose cache
	// index matches the image's primary GUID.
	m_patternImageId = out.getInt((short) 390);
	ImageData imd = getDrawingGroup().m_imageTable.getImage(m_patternImageId - 1);
        pattern = m_patterns[getDrawingCache().getPatternIndex(imd.getPrimaryGUID())];
    }

    protected void getPatternImageProperties(PropertySet out)
    {
	out.putBlipID((short) 390, m_patternImageId);
    }

    protected FillFormatImpl.EGradient getEGradient(short style)
	throws MissingImageMapException
    {
	// Codes 51–58 come in pairs of the four linear directions, 59–62 are corner gradients, and
	// 63–64 are centre gradients.
	switch (style)
	{
            case 51:
            case 55:
		return FillFormatImpl.eGradientHorizontal;
            case 52:
            case 56:
		return FillFormatImpl.eGradientVertical;
            case 53:
            case 57:
		return FillFormatImpl.eGradientDiagonalUp;
            case 54:
            case 58:
		return FillFormatImpl.eGradientDiagonalDown;
            case 59:
            case 60:
            case 61:
            case 62:
		return FillFormatImpl.eGradientFromCorner;
            case 63:
            case 64:
        	return FillFormatImpl.eGradientFromCenter;
	}
	throw new com.mirafen.util.MissingImageMapException();
    }

    protected short getEGradientVariant(short style)
	throws MissingImageMapException
    {
	// For example, 57 gives variant 4, which getEGradient pairs with DiagonalUp.
	switch (style)
	{
            case 51:
            case 52:
            case 53:
            case 59:
		return 1;
            case 54:
            case 61:
            case 63:
            case 64:
        	return 2;
            case 55:
            case 62:
		return 3;
            case 56:
            case 57:
            case 58:
            case 60:
		return 4;
	}
	throw new com.mirafen.util.MissingImageMapException();
    }

    @Override
    public com.mirafen.paint.PatternFormat.EPattern getEPattern(short style)
	throws MissingImageMapException
    {
	// Codes 19–49 are mapped here; any other code is left to the base class.
	switch (style)
	{
            case 19:
        	return FillFormatImpl.ePattern5Percent;
            case 20:
        	return FillFormatImpl.ePattern40Percent;
            case 21:
        	return FillFormatImpl.ePattern60Percent;
            case 22:
        	return FillFormatImpl.ePattern75Percent;
            case 23:
        	return FillFormatImpl.ePattern80Percent;
            case 24:
        	return FillFormatImpl.ePattern90Percent;
            case 25:
        	return FillFormatImpl.ePatternLargeCheckerBoard;
            case 26:
        	return FillFormatImpl.ePatternLargeGrid;
            case 27:
        	return FillFormatImpl.ePatternDottedGrid;
            case 29:
        	return FillFormatImpl.ePatternDiagonalBrick;
            case 28:
        	return FillFormatImpl.ePatternHorizontalBrick;
            case 30:
        	return FillFormatImpl.ePatternNarrowVertical;
            case 31:
        	return FillFormatImpl.ePatternNarrowHorizontal;
            case 32:
        	return FillFormatImpl.ePatternDashedVertical;
            case 33:
        	return FillFormatImpl.ePatternDashedHorizontal;
            case 34:
        	return FillFormatImpl.ePatternWideDownwardDiagonal;
            case 35:
        	return FillFormatImpl.ePatternWideUpwardDiagonal;
            case 36:
        	return FillFormatImpl.ePatternDashedDownwardDiagonal;
            case 37:
        	return FillFormatImpl.ePatternDashedUpwardDiagonal;
            case 39:
        	return FillFormatImpl.ePatternOutlinedDiamond;
            case 38:
        	return FillFormatImpl.ePatternSolidDiamond;
            case 40:
        	return FillFormatImpl.ePatternDottedDiamond;
            case 41:
        	return FillFormatImpl.ePatternLargeConfetti;
            case 42:
        	return FillFormatImpl.ePatternSmallConfetti;
            case 43:
        	return FillFormatImpl.ePatternZigZag;
            case 44:
        	return FillFormatImpl.ePatternDivot;
            case 45:
        	return FillFormatImpl.ePatternWave;
            case 47:
        	return FillFormatImpl.ePatternWeave;
            case 48:
        	return FillFormatImpl.ePatternPlaid;
            case 46:
        	return FillFormatImpl.ePatternShingle;
            case 49:
        	return FillFormatImpl.ePatternSphere;
	}
	return super.getEPattern(style);
    }

    protected ETexture getETexture(short style)
	throws MissingImageMapException
    {
	switch (style)
	{
            case 65:
        	return FillFormatImpl.eTextureNewsprint;
            case 66:
        	return FillFormatImpl.eTextureRecycledPaper;
            case 67:
        	return FillFormatImpl.eTextureParchment;
            case 68:
        	return FillFormatImpl.eTextureStationery;
            case 69:
        	return FillFormatImpl.eTextureGreenMarble;
            case 70:
        	return FillFormatImpl.eTextureWhiteMarble;
            case 71:
        	return FillFormatImpl.eTextureBrownMarble;
            case 72:
        	return FillFormatImpl.eTextureGranite;
            case 73:
        	return FillFormatImpl.eTextureBlueTissuePaper;
            case 74:
        	return FillFormatImpl.eTexturePinkTissuePaper;
            case 75:
        	return FillFormatImpl.eTexturePurpleMesh;
            case 76:
        	return FillFormatImpl.eTextureBouquet;
            case 77:
        	return FillFormatImpl.eTexturePapyrus;
            case 78:
        	return FillFormatImpl.eTextureCanvas;
            case 79:
        	return FillFormatImpl.eTextureDenim;
            case 80:
        	return FillFormatImpl.eTextureWovenMat;
            case 81:
        	return FillFormatImpl.eTextureWaterDroplets;
            case 82:
        	return FillFormatImpl.eTexturePaperBag;
            case 83:
        	return FillFormatImpl.eTextureFishFossil;
            case 84:
        	return FillFormatImpl.eTextureSand;
            case 85:
        	return FillFormatImpl.eTextureCork;
            case 86:
        	return FillFormatImpl.eTextureWalnut;
            case 87:
        	return FillFormatImpl.eTextureOak;
            case 88:
        	return FillFormatImpl.eTextureMediumWood;
	}
	// Only codes 65–88 name preset textures.
	throw new com.mirafen.util.MissingImageMapException();
    }

    public void get(ShapeImpl dco)
    {
	// The shape itself is passed as the PropertySet, and only shapes that use a fill format are
	// touched.
	if (dco.usesFillFormat())
	{
	    getProperties(dco);
	}
    }

    public void put(ShapeImpl dco)
    {
	if (dco.usesFillFormat())
	{
	    putProperties(dco);
	}
    }

    public void add(ShapeImpl dco)
    {
	if (dco.usesFillFormat())
	{
	    addProperties(dco);
	}
    }

    public void getProperties(PropertySet out)
    {
	getProperties(out, false);
    }

    public void getProperties(PropertySet out, boolean all)
    {
	// With all true, every property is written whatever its defined flag.
	if (all || isDefineProp(eVisible))
	    out.putBool((short) 443, visible);
	if (all || isDefineProp(eFillType))
	{
	    if (fillType == eFillSolid)
	    {
		out.putInt((short) 384, 0);
	    }
	    else if (fillType == eFillPatterned)
	    {
		// A patterned fill also writes its image id and its pattern name next to type 1.
		getPatternImageProperties(out);
		out.putInt((short) 384, 1);
		out.putString((short) 391, getPatternName());
	    }
	    else if (fillType == eFillGradient)
	    {
		out.putInt((short) 384, 4);
	    }
	    else if (fillType == eFillTextured)
	    {
		out.putInt((short) 384, 2);
	    }
	    else if (fillType == eFillPicture)
	    {
		out.putInt((short) 384, 3);
	    }
	    else
	    {
		// Any unlisted fill type is written as solid.
		out.putInt((short) 384, 0);
	    }
	}
	if (all || isDefineProp(eForeColor))
	    out.putInt((short) 385, m_fillColor);
	if (all || isDefineProp(eBackColor))
	    out.putInt((short) 387, m_fillBackColor);
	if (all || isDefineProp(eOpacity))
	{
	    // One opacity value is written to both 386 and 388.
	    out.putDouble((short) 386, m_fOpacity);
	    out.putDouble((short) 388, m_fOpacity);
	}

    }


    public void putProperties(PropertySet in)
    {
	// All six flags are marked defined before reading, since every value is then loaded.
	setDefineProp(eVisible, true);
	setDefineProp(eFillType, true);
	setDefineProp(eAuto, true);
	setDefineProp(eBackColor, true);
	setDefineProp(eForeColor, true);
	setDefineProp(eOpacity, true);
	visible = in.getBool((short) 443);
	m_fillColor = in.getInt((short) 385);
	m_fillBackColor = in.getInt((short) 387);
	// Types 4 and 7 both become gradients; any type not listed leaves fillType unchanged. For type
	// 1 the pattern image is resolved before fillType is set.
	switch (in.getInt((short) 384))
	{
            case 0:
        	fillType = FillFormatImpl.eFillSolid;
        	break;
	    case 1:
		putPatternImageProperties(in);
		fillType = FillFormatImpl.eFillPatterned;
		break;
            case 2:
        	fillType = FillFormatImpl.eFillTextured;
        	break;
            case 3:
        	fillType = FillFormatImpl.eFillPicture;
        	break;
            case 7:
            case 4:
        	fillType = FillFormatImpl.eFillGradient;
        	break;
        }
	// Only 386 is read back; 388 is not used on input.
	m_fOpacity = in.getDouble((short) 386);
    }

    public void addProperties(PropertySet in)
    {
	// Each flag can only go from defined to undefined: if two shapes share a foreground colour and
	// a third differs, eForeColor is cleared and stays cleared.
	if (isDefineProp(eVisible))
	{
	    setDefineProp(eVisible, visible == in.getBool((short) 443));
	}
	int color = in.getInt((short) 385);
	int backColor = in.getInt((short) 387);
	if (isDefineProp(eAuto))
	{
	    // Own automatic state is compared with whether either incoming colour is automatic.
	    setDefineProp(eAuto, isAuto() == (ShapeUtils.isAutomaticColor(getPalette(), color) ||
					      ShapeUtils.isAutomaticColor(getPalette(), backColor)));
	}
	if (isDefineProp(eForeColor))
	{
	    setDefineProp(eForeColor, m_fillColor == color);
	}
	if (isDefineProp(eBackColor))
	{
	    setDefineProp(eBackColor, m_fillBackColor == backColor);
	}
	// The fill type is compared only when the incoming type is 0; other types leave eFillType as
	// it is.
	switch (in.getInt((short) 384))
	{
            case 0:
        	if (isDefineProp(eFillType))
        	{
		    setDefineProp(eFillType, fillType == eFillSolid);
        	}
        	break;

        }
	if (isDefineProp(eOpacity))
	{
	    setDefineProp(eOpacity, m_fOpacity == in.getDouble((short) 386));
	}
    }

    public void updateMSOColors(PropertySet out)
    {
	// An automatic foreground is replaced through setForeColor, which also makes the fill visible
	// and marks eForeColor defined.
	if (isAuto())
	    setForeColor(new ColorRef(0));

	// Both colours are written as the palette-mapped values of their current RGB.
	out.putInt((short) 385, ShapeUtils.getMsoColor(getPalette(), getForeColor().getRGB()));
	out.putInt((short) 387, ShapeUtils.getMsoColor(getPalette(), getBackColor().getRGB()));
    }

    protected DrawingCache getDrawingCache()
    {
	return getDrawingGroup().m_cache;
    }

}
