/*
 * Converts shape fill pattern, pen style and pen weight codes to and from numeric shape
 * properties; the get methods read the same properties that the set methods write. Pattern fills
 * go through the drawing group's pattern cache and image table, and m_patterns and
 * getPatternImageIndex translate between a cache position and a pattern code.
 */
package com.mirafen.ss;

import com.mirafen.drawing.DrawingMarker;
import com.mirafen.drawing.ImageData;
import com.mirafen.drawing.LineStyle;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.util.ArrayUtil;

public class DrawingPatternUtil extends ArrayUtil implements DrawingMarker, LineStyle
{
	/**
	 * The index is the cache position and the value is the pattern code: m_patterns[1] is 2, so
	 * code 2 uses cache entry 1, and codes not in the table map to entry 0.
	 */
	public static final short[] m_patterns = { 19, 2, 13, 12, 36, 43, 44, 15, 18, 21, 14, 11, 37, 45, 27, 26, 17, 3, 7, 30, 33, 29, 40, 9, 4, 22, 8, 31, 32, 28, 46, 25, 16, 23, 34, 6, 42, 47, 10, 39, 20, 24, 35, 5, 41, 48, 49, 38 };

	public static short getGRObjectPattern(ShapeImpl drawingObject)
	{
		// A fill type (property 384) of 1 marks a pattern fill; property 390 holds the image table
		// index plus one, as setDrawingPattern writes it, hence the minus one.
		switch (drawingObject.getInt((short) 384))
		{
			case 1:
				// pattern fill: look up the pattern of the fill image
				return m_patterns[drawingObject.m_dg.m_dgg.m_cache.getPatternIndex(drawingObject.m_dg.m_dgg.m_imageTable.getImage(drawingObject.getInt((short) 390) - 1).getPrimaryGUID())];
			default:
				return drawingObject.getBool((short) 443) ? (short) 1 : (short) 0;
		}
	}

	public static short getGRObjectPenStyle(ShapeImpl drawingObject)
	{
		// A cleared 508 flag reads as 255, the same code setDrawingPenStyle uses to clear that
		// flag; unlisted 462 values read as 1.
		if (drawingObject.getBool((short) 508))
		{
			switch (drawingObject.getInt((short) 462))
			{
				case 2:
					return 3;
				case 6:
					return 4;
				case 7:
					return 6;
				case 8:
					return 5;
				case 9:
					return 7;
				case 10:
					return 8;
			}
			return 1;
		}

		return 255;
	}

	public static int getGRObjectPenWeight(ShapeImpl drawingObject)
	{
		// Integer division truncates: 1270 gives 2 and 1000 gives 1.
		return drawingObject.getInt((short) 459) / 635;
	}

	public static int getPatternImageIndex(short i)
	{
		for (int index = 0; index < m_patterns.length; index++)
			if (i == m_patterns[index])
				return index;

		return 0;
	}

	public static void setDrawingPattern(ShapeImpl drawingObject, short pattern)
	{
		switch (pattern)
		{
			// Code 0 only clears 443 and leaves 384 alone; code 1 and codes outside 0 to 49 take
			// the default branch.
			case 0:
				drawingObject.putBool((short) 443, false);
				break;
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
				drawingObject.putBlipID((short) 390, drawingObject.m_dg.m_dgg.m_imageTable.makeNewIndex(new ImageData(drawingObject.m_dg.m_dgg.m_cache.getPattern(getPatternImageIndex(pattern)))) + 1);
				drawingObject.putInt((short) 384, 1);
				break;
			default:
				drawingObject.putInt((short) 384, 0);
				drawingObject.putBool((short) 443, true);
				break;
		}
	}

	public static void setDrawingPenStyle(ShapeImpl drawingObject, int style)
	{
		if (style == 255)
			drawingObject.putBool((short) 508, false);
		else
		{
			int value = 0;
			switch (style)
			{
				// Codes 2 and 3 both store 2, which reads back as 3; codes 8 and 9 both store 10,
				// which reads back as 8; code 1 and unlisted codes store 0.
				case 2:
				case 3:
					value = 2;
					break;
				case 4:
					value = 6;
					break;
				case 5:
					value = 8;
					break;
				case 6:
					value = 7;
					break;
				case 7:
					value = 9;
					break;
				case 8:
				case 9:
					value = 10;
					break;
			}
			drawingObject.putInt((short) 462, value);
		}
	}

	public static void setDrawingPenWeight(ShapeImpl drawingObject, int weight)
	{
		drawingObject.putInt((short) 459, weight * 635);
	}
}
