/*
 * Static helpers for the drawing code. They pass copy and clone calls through to ObjectFactory,
 * set up an UndoContext that maps a source drawing onto a destination drawing, check ranges for
 * shape size, rotation and scale, map short codes to shape-type and autoshape-type constants, and
 * convert between color forms. In a color int, the top byte marks its kind: 0x08000000 or
 * 0x10000000 mark a palette index in the low 24 bits, 0x01000000 and 0x04000000 fall back to a
 * default, and any other value is a BGR color that flipRGB turns into RGB.
 */
package com.mirafen.drawing;

import com.mirafen.paint.Palette;
import com.mirafen.util.InvalidValueException;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.ObjectFactory;
import com.mirafen.util.UndoContext;

public class DrawingUtil implements ShapeConstants, ColorConstants
{
	// ObjectFactory is final, so its copy helpers are handed on rather than inherited.
	public static Object getDstCopy(Object obj, UndoContext undoContext)
	{
		return ObjectFactory.getDstCopy(obj, undoContext);
	}

	public static Object clone(Object obj, UndoContext undoContext)
	{
		return ObjectFactory.clone(obj, undoContext);
	}

	/**
	 * Same as clone: both forward to ObjectFactory.clone.
	 */
	public static Object makeClone(Object obj, UndoContext undoContext)
	{
		return ObjectFactory.clone(obj, undoContext);
	}

	public static CopyableNode newInstance(CopyableNode obj, UndoContext undoContext)
	{
		return ObjectFactory.newInstance(obj, undoContext);
	}

	public static UndoContext getCopyInfo(ShapeDrawing src,
                                          ShapeDrawing dst)
	{
		// The fresh context already holds the source-to-destination mappings that initCopyInfo
		// records.
		UndoContext udc = new UndoContext();
		
		initCopyInfo(udc, src, dst);
		
		return udc;
	}
	public static void initCopyInfo(UndoContext udc,
                                    ShapeDrawing src,
                                    ShapeDrawing dst)
	{
		// Records in udc the destination drawing for src and the destination drawing group for
		// src's group.
		src.setDstCopy(dst, udc);
		src.m_dgg.setDstCopy(dst.m_dgg, udc);
	}
	
	public static boolean checkShapeHeight(double mode)
	{
		// Accepts 0 through 169056.0 inclusive; negative values fail, and so does NaN, since it
		// fails both comparisons. The width check works the same way.
		if (!(mode >= 0 && mode <= 169056.0))
			return false;
		
		return true;
	}

	public static boolean checkShapeWidth(double mode)
	{
		if (!(mode >= 0 && mode <= 169056.0))
			return false;
		
		return true;
	}

    public static boolean checkRotation(int rot)
	{
		// Accepts -3600 to 3600 inclusive, so 3600 passes and 3601 fails.
		if (rot < -3600 || rot > 3600)
			return false;
		
		return true;
	}
    
    public static boolean checkShapeScaleHeight(int shapeScaleHeight)
	{
		// Accepts 0 to 10675 inclusive, and negative scales fail, as in the width check.
		if (shapeScaleHeight < 0 || shapeScaleHeight > 10675)
			return false;
		
		return true;
	}

    public static boolean checkShapeScaleWidth(int shapeScaleWidth)
	{
		if (shapeScaleWidth < 0 || shapeScaleWidth > 10675)
			return false;
		
		return true;
	}
	
	public final static ShapeFlagValue getEShape(short eShape)
		throws InvalidValueException
	{
		ShapeFlagValue retval;
		
		// -1 maps to null, which API.getDrawingModeType returns outside drawing mode; codes 1 to 4
		// map to PaneHost kinds, and 0 or any other code throws InvalidValueException.
		switch(eShape)
		{
		 case -1 :
		 {
			 retval = null;
			 break;
		 }
		 case 1 :
		 {
			 retval = PaneHost.eAutoShape;
			 break;
		 }
		 case 2 :
		 {
			 retval = PaneHost.eFormControl;
			 break;
		 }
		 case 3 :
		 {
			 retval = PaneHost.ePicture;
			 break;
		 }
		 case 4 :
		 {
			 retval = PaneHost.eGroup;
			 break;
		 }		 
		 default :
		 {
			throw new InvalidValueException();
		 }
		}
		
		return retval;
	}
	
	public final static AutoShapeType getEAutoShape(short eAutoShape)
	throws InvalidValueException
	{
		AutoShapeType retval;
		
		// Maps 0 to 3 to the AutoShapeTypes constants built with the same value; -1 gives null,
		// and any other code throws InvalidValueException.
		switch(eAutoShape)
		{
		 case -1 :
		 {
			 retval = null;
			 break;
		 }
		 case 0 :
		 {
			 retval = AutoShapeTypes.eShapeRectangle;
			 break;
		 }
		 case 1 :
		 {
			 retval = AutoShapeTypes.eShapeOval;
			 break;
		 }
		 case 2 :
		 {
			 retval = AutoShapeTypes.eShapeLine;
			 break;
		 }
		 case 3 :
		 {
			 retval = AutoShapeTypes.eShapeTextBox;
			 break;
		 }		 
		 default :
		 {
			throw new InvalidValueException();
		 }
		}
		
		return retval;
	}
	
	/**
	 * converts Source Format(0x00bbggrr) to target format(0x00rrggbb)
	 *
	 * @param i Source RGB color
	 * @return Output RGB color
	 */
	public final static int flipRGB(int i)
	{
		// For example, 0x00112233 gives r = 0x11, g = 0x2200 and b = 0x330000; the mask keeps the
		// top and middle bytes of i, so the result is 0x00332211.
		int
			r = (i & 0x0000FF0000) >>> 16,
			g = (i & 0x000000FF00),
			b = (i & 0x00000000FF) << 16;

		return i & ~ 0x00FF00FF | b | g | r;
	}

	/**
	 * Convert "special" e_color formatting in e_color palette into its palette index.
	 */
	public static final int getPaletteIndex(Palette palette, int color, int defaultColor)
	{
		// Palette-flagged colors return their low 24 bits as the index, with 64 and 65 reduced by
		// 64 to 0 and 1, so 0x08000041 gives 1; the two default flags return defaultColor.
		switch(color & ~0xFFFFFF)
		{
			case 0x08000000:
			case 0x10000000:
				int paletteIndex = color & 0x0FFFFFF;
				if (paletteIndex > 63 && paletteIndex <= 65)
					paletteIndex -= 63 + 1;

				return paletteIndex;

			case 0x01000000:  return defaultColor;
			case 0x04000000:    return defaultColor;
		}
		
		// try to lookup nearest palette index
		return palette.getNearestPaletteIndex(flipRGB(color & 0xFFFFFF), defaultColor);
	}

	/**
	 * Determine if the color parameter is automatic or automatic window text.
	 */
	public static final boolean isAutomaticColor(Palette palette, int color)
	{
		// only palette color can be automatic
		return hasPaletteIndex(color) && 
			isAutomaticPaletteIndex(getPaletteIndex(palette, color, 5));
	}

	/**
	 * Determine if the specified color index refers to the automatic color.
	 */
	public static final boolean isAutomaticPaletteIndex(int paletteIndex)
	{
		// Indexes 0 and 1 count as automatic, and getPaletteIndex also yields them for flagged
		// indexes 64 and 65.
		return paletteIndex >= 0 && paletteIndex <= 1;
	}

	public static final boolean hasPaletteIndex(int color)
	{
		// Only the two palette flags in the top byte count, so 0x01000000, 0x04000000 and plain
		// BGR values return false.
		switch(color & ~0xFFFFFF)
		{
			case 0x10000000:
			case 0x08000000: return true;
		}
		
		return false;   
	}

	public static int getRGB(PaletteOwner context, int color, int defaultColor)
	{
        return getRGB(context.getPalette(), color, defaultColor);
	}

	public static int getRGB(Palette palette, int color, int defaultColor)
	{
		// Unlike getPaletteIndex, any flagged index above 63 is reduced by 64, so 0x08000046 reads
		// palette entry 6. The default flags give defaultColor, and any other value is taken as
		// BGR and flipped.
		switch(color & ~0xFFFFFF)
		{
			case 0x08000000:
			case 0x10000000:
                int paletteIndex = color & 0xFFFFFF;
                if(paletteIndex > 63)
                {
                    paletteIndex -= 63 + 1;
                }

				return palette.getRGB(paletteIndex);

			case 0x01000000:      return defaultColor;
			case 0x04000000:        return defaultColor;
		}

		return flipRGB(color & 0xFFFFFF);        // convert BGR to RGB format
	}

	public static int getMsoColor(Palette palette, int color)
	{
		// System colors become the flagged index color + 64; getRGB subtracts 64 again from
		// indexes above 63, so for a non-negative system color c the result reads back as palette
		// entry c.
		if(Palette.isExcelSystemColor(color))
		{
			return ((color + 63 + 1) | 0x08000000);
		}
		
		if(Palette.isExcelPaletteColor(color))
		{
			return color | 0x08000000;
		}
		
		// Other palette colors are resolved to RGB now, then swapped back to BGR with the top byte
		// cleared, as plain colors are below.
		if(Palette.isPaletteColor(color))
		{
			return flipRGB(palette.getRGB(color)) & 0x00FFFFFF;
		}
		
		return flipRGB(color) & 0x00FFFFFF;
	}	
}
