/*
 * Holds one shape's fill settings, read from a PropertySet, and answers the FillStyle and
 * LineStyle queries from them. Callers must first call one of the set overloads, which records the
 * owning DrawingGroup and then loads every fill property; the colour getters, client() and cache()
 * all go through that drawingGroup. A texture blip either is shared through the group's
 * DrawingCache, keyed by a GloballyUniqueId read from the property buffer, or comes from the
 * group's image table. copy assigns field by field, so the copy shares the holder, group and blip
 * references.
 */
package com.mirafen.drawing;

import com.mirafen.paint.FillStyle;
import com.mirafen.util.Copyable;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.GloballyUniqueId;

/**
 * Fill format property set.  Can retrieve the fill picture from the
 * blip store in the drawing group.
 */

public class FillFormatData extends FillStyle
    implements LineStyle
{
    /**
     * Null when the object was loaded through the DrawingGroup overload of set.
     */
    DrawingView holder;
    DrawingGroup drawingGroup;
    int fillType;
    int foreColor;
    double opacity;
    boolean visible;
    int backColor;
    double backOpacity;
    double gradientAngle;
    int gradientFocus;
    double textureOffsetY;
    double textureOffsetX;
    double textureScaleY;
    double textureScaleX;
    FillBlip blip;

    @Override
    public Copyable newInstance(ComputeContext context)
    {
	return new FillFormatData();
    }
    
    @Override
    public void copy(CopySource source, ComputeContext context)
    {
	// The cast throws ClassCastException when source is not a FillFormatData.
	copy((FillFormatData)source);
    }
    
    public void copy(FillFormatData other)
    {
	holder = other.holder;
	drawingGroup = other.drawingGroup;
	fillType = other.fillType;
	foreColor = other.foreColor;
	opacity = other.opacity;
	visible = other.visible;
	backColor = other.backColor;
	backOpacity = other.backOpacity;
	gradientAngle = other.gradientAngle;
	gradientFocus = other.gradientFocus;
	textureOffsetY = other.textureOffsetY;
	textureOffsetX = other.textureOffsetX;
	textureScaleY = other.textureScaleY;
	textureScaleX = other.textureScaleX;
	blip = other.blip;
    }

    public FillBlip getTexture()
    {
	return blip;
    }

    public void set(DrawingView holder, PropertySet props)
    {
	this.holder = holder;
	// The group is taken from the holder, so a null holder here throws NullPointerException.
	drawingGroup = this.holder.drawingGroup;
	loadProperties(props);
    }

    public void set(DrawingGroup drawingGroup, PropertySet props)
    {
	holder = null;
	this.drawingGroup = drawingGroup;
	loadProperties(props);
    }

    // only solid (0) and pattern (1) fills are supported here
    private static boolean isValidFillType(int i)
    {
        switch (i)
        {
          case 0:
          case 1:
            return true;
        }
        return false;
     }

    private void loadProperties(PropertySet props)
    {
        fillType = props.getInt((short) 384);
        // Any stored type other than 0 or 1 falls back to 0, solid.
        if (!isValidFillType(fillType))
        {
            fillType = 0;
        }
        foreColor = props.getInt((short) 385);
        opacity = props.getDouble((short) 386);
        visible = props.getBool((short) 443);
        backColor = props.getInt((short) 387);
        backOpacity = props.getDouble((short) 388);
        gradientAngle = props.getDouble((short) 395);
        gradientFocus = props.getInt((short) 396);
        textureOffsetY = props.getDouble((short) 400);
        textureOffsetX = props.getDouble((short) 397);
        textureScaleY = props.getDouble((short) 399);
        textureScaleX = props.getDouble((short) 398);
        // A complex value needs at least 25 bytes; a shorter buffer leaves blip as it was.
        if (props.isComplexValue((short) 390))
        {
            byte[] s = props.getByteBufferDirect((short) 390).array();
            if (s.length >= 25)
            {
                // The id is read starting at byte 8, and the cache lookup lets shapes with the
                // same id share one blip. On a miss, the bytes from 25 to the end become the blip
                // data, so a 100-byte buffer gives 75 bytes, and the new blip is added to the
                // cache.
                GloballyUniqueId rv = new GloballyUniqueId(s, 8);
                blip = cache().getTexture(rv);
                if (blip == null)
                {
                    byte[] data = new byte[s.length - 25];
                    System.arraycopy(s, 25, data, 0, data.length);
                    blip = new FillBlip(props.getString((short) 391), data, rv, 0xff);
                    cache().addTexture(blip);
                }
            }
        }
        else if (props.isBlipIDValue((short) 390))
        {
            // The blip id value is one-based, so id 1 selects image table entry 0.
            blip = drawingGroup.m_imageTable.getImage(props.getInt((short) 390) - 1).getBlip();
        }
    }

    public final int msofillColorAsRGBA()
    {
	// The RGB comes from the client with 0xffffff as the fallback, and opacity scaled to 0–255
	// fills the top byte. For example, opacity 0.5 gives (int)127.5 = 127 = 0x7F, so 0x7F000000 is
	// OR'd with the colour.
	return ShapeUtils.getRGB(client(), foreColor,
				 0xffffff) |
	    ((int)(opacity * 255) << 24);
    }

    public final int msofillBackColorAsRGBA()
    {
	return ShapeUtils.getRGB(client(), backColor,
				 0xffffff) |
	    ((int)(backOpacity * 255) << 24);
    }

    public final double msofillAngle()
    {
	return gradientAngle;
    }

    public final int msofillFocus()
    {
	return gradientFocus;
    }

    public final boolean msofFilled()
    {
	return visible;
    }

    public final int msofillType()
    {
	return fillType;
    }

    @Override
    public boolean isSolid()
    {
	return fillType == 0;
    }

    @Override
    public boolean isPattern()
    {
	return fillType == 1;
    }

    @Override
    public boolean isTexture()
    {
	return fillType == 2;
    }

    @Override
    public boolean isHollow()
    {
	return !msofFilled();
    }

    @Override
    public void setSolid()
    {
	fillType = 0;
    }

    @Override
    public void invert()
    {
	// Swaps the foreground and background colours; the opacities stay where they are.
	int t = foreColor;
	foreColor = backColor;
	backColor = t;
    }

    protected final ClientStore client()
    {
	return drawingGroup.m_client;
    }

    protected final DrawingCache cache()
    {
	return DrawingCache.getInstance(drawingGroup.getGroup());
    }

    @Override
    public int getFillColor()
    {
	return msofillColorAsRGBA();
    }

    @Override
    public int getPatternColor()
    {
	return msofillBackColorAsRGBA();
    }

    @Override
    public boolean isGradient()
    {
	return false;
    }

    @Override
    public boolean isNamedTexture()
    {
	return false;
    }

    @Override
    public boolean setFillColor(int color)
    {
	// Returns true only when the stored colour actually changed.
	if (foreColor != color)
	{
	    foreColor = color;
	    return true;
	}
	return false;
    }

    @Override
    public boolean setPatternColor(int color)
    {
	if (backColor != color)
	{
	    backColor = color;
	    return true;
	}
	return false;
    }

}
