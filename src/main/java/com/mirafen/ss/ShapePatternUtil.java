/*
 * Converts between numeric pattern and pen-style codes and the integer and boolean properties
 * stored on a ShapeImpl. Each getter reads properties that the matching setter writes. Pattern
 * fills go through the drawing group's image table and pattern cache, so pattern codes are turned
 * into cached pattern images through the m_patterns table.
 */
package com.mirafen.ss;

import com.mirafen.drawing.ImageData;
import com.mirafen.drawing.ShapeImpl;

/**
 * Class that holds drawing-pattern-related static functions.
 */

public class ShapePatternUtil
        extends com.mirafen.util.StrategyCopyableBase
        implements com.mirafen.drawing.DrawingMarker, com.mirafen.drawing.LineStyle
{

    public static short getGRObjectPattern(ShapeImpl s)
    {
        switch (s.getInt((short) 384))
        {
        case 1:
            // The stored blip ID is one greater than the image table index, which is why
            // setDrawingPattern adds 1.
            int blipID = s.getInt((short) 390) - 1; //  All Blip IDs are 1 larger than they should be.
            short key = s.m_dg.m_dgg.m_cache.getPatternIndex(s.m_dg.m_dgg.m_imageTable.
                    getImage(blipID).getPrimaryGUID());
            // The cache's pattern index must lie from 0 to 47 to index m_patterns.
            return m_patterns[key];
        default:
            // When property 384 is not 1, the result is 0 or 1, decided by the boolean at 443.
            if (!s.getBool((short) 443))
                return (0);
            else
                return (1);
        }
    }

    /**
     * When boolean 508 is false, 255 is returned; otherwise 462 is mapped, for example 6 to 4 and
     * 10 to 8, with unlisted values giving 1.
     */
    public static short getGRObjectPenStyle(ShapeImpl s)
    {
        if (s.getBool((short) 508))
            switch (s.getInt((short) 462))
            {
            default:
                return (1);
            case 2:
                return (3);
            case 6:
                return (4);
            case 7:
                return (6);
            case 8:
                return (5);
            case 9:
                return (7);
            case 10:
                return (8);
            }
        else
            return (255);
    }

    public static int getGRObjectPenWeight(ShapeImpl s)
    {
        // Integer division truncates, so a stored 1905 gives 3 and a stored 1000 gives 1.
        return s.getInt((short) 459) / 635;
    }

    /**
     * Linear search that returns 0 when the type is absent, which is also the position of 19.
     */
    public static int getPatternImageIndex(short type)
    {
        for (int i = 0; i < m_patterns.length; i++)
            if (type == m_patterns[i])
                return (i);
        return (0);
    }

    /**
     * Holds each value from 2 to 49 exactly once, so every type that setDrawingPattern sends to
     * the image path has its own position.
     */
    public static final short[] m_patterns = {
        19, 2, 13, 12, 36, 43, 44, 15, 18, 21, 14, 11, 37, 45, 27, 26,
        17, 3, 7, 30, 33, 29, 40, 9, 4, 22, 8, 31, 32, 28, 46, 25,
        16, 23, 34, 6, 42, 47, 10, 39, 20, 24, 35, 5, 41, 48, 49, 38
    };

    public static void setDrawingPattern(ShapeImpl s, short type)
    {
        switch (type)
        {
        case 0:
            s.putBool((short) 443, false);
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
        {
            // The pattern image is added to the image table as a new entry, and its index plus 1
            // is stored as the blip ID.
            int guid = s.m_dg.m_dgg.m_imageTable.makeNewIndex(new ImageData(s.m_dg.m_dgg.m_cache.
                    getPattern(getPatternImageIndex(type)))) + 1;
            s.putBlipID((short) 390, guid);
            s.putInt((short) 384, 1);
            break;
        }
        // Type 1 and any value outside 0 and 2 to 49 clear 384 to 0 and set 443 to true.
        default:
            s.putInt((short) 384, 0);
            s.putBool((short) 443, true);
        }

    }

    public static void setDrawingPenStyle(ShapeImpl s, int penStyle)
    {
        switch (penStyle)
        {
        case 255:
            s.putBool((short) 508, false);
            break;
        default:
        {
            int style;
            // Several codes collapse here: 2 and 3 both store 2, so reading back gives 3, and 8
            // and 9 both store 10, which reads back as 8. Code 1 stores 0, which reads back as 1.
            switch (penStyle)
            {
            default:
                style = 0;
                break;
            case 2:
            case 3:
                style = 2;
                break;
            case 4:
                style = 6;
                break;
            case 5:
                style = 8;
                break;
            case 6:
                style = 7;
                break;
            case 7:
                style = 9;
                break;
            case 8:
            case 9:
                style = 10;
            }
            // Only boolean 508 is changed by the 255 case; this branch leaves 508 as it was.
            s.putInt((short) 462, style);
        }
        }
    }

    public static void setDrawingPenWeight(ShapeImpl s, int weight)
    {
        // For example, a weight of 3 is stored as 1905, and getGRObjectPenWeight divides it back
        // to 3.
        s.putInt((short) 459, weight * 635);
    }
}
