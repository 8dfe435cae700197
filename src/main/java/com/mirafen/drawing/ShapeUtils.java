package com.mirafen.drawing;

import com.mirafen.paint.Palette;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopyUtil;
import com.mirafen.util.Copyable;
import com.mirafen.util.UtilityBase;

public class ShapeUtils extends UtilityBase implements DrawingMarker, LineStyle {

    /**
     * The copy context records the source-to-destination mapping for both the drawing and its
     * m_dgg.
     */
    public static ComputeContext getCopyInfo(ShapeDrawing src, ShapeDrawing dst) {
        ComputeContext cpy = new ComputeContext();

        initCopyInfo(cpy, src, dst);

        return cpy;
    }

    public static void initCopyInfo(ComputeContext cpy, ShapeDrawing src,
                     ShapeDrawing dst) {
        src.setDstCopy(dst, cpy);

        src.m_dgg.setDstCopy(dst.m_dgg, cpy);
    }

    /** The copy made of src in this copy, made now if there is none yet. */
    public static Object getDstCopy(Object src, ComputeContext context) {
        return CopyUtil.getDstCopy(src, context);
    }

    public static Copyable newInstance(Copyable src, ComputeContext context) {
        return CopyUtil.newInstance(src, context);
    }

    public static Copyable clone(Copyable src, ComputeContext context) {
        return CopyUtil.clone(src, context);
    }

    /** A full copy of src, or null when there is nothing to copy. */
    public static Copyable makeClone(Copyable src, ComputeContext context) {
        return CopyUtil.clone(src, context);
    }

    /**
     * Returns a boolean indicating if the height of the shape is valid.
     * Acceptable values are from 0 to 169056.
     * @param height height of the shape
     * @return boolean
     */
    public static boolean checkShapeHeight(double height) {
        // Both bounds are inclusive.
        return height >= 0 && height <= 169056;
    }

    /**
     * Returns a boolean indicating if the width of the shape is valid.
     * Acceptable values are from 0 to 169056.
     * @param width width of the shape
     * @return boolean
     */
    public static boolean checkShapeWidth(double width) {
        return width >= 0 && width <= 169056;
    }

    public static boolean checkRotation(int i) {
        // Valid rotations are -3600 to 3600 inclusive.
        if ((i < -3600) || (i > 3600))
            return false;
        return true;
    }

    public static boolean checkShapeScaleHeight(int i) {
        // Valid scale values are 0 to 10675 inclusive.
        if ((i < 0) || (i > 10675))
            return false;
        return true;
    }

    public static boolean checkShapeScaleWidth(int i) {
        if ((i < 0) || (i > 10675))
            return false;
        return true;
    }

    public final static ShapeFlagValue getEShape(short eShape)
                           throws com.mirafen.util.MissingImageMapException {
        switch (eShape) {
        default:
            throw new com.mirafen.util.MissingImageMapException();

        case -1:
            return null;

        case 1:
            return PaneHost.eAutoShape;

        case 2:
            return PaneHost.eFormControl;

        case 3:
            return PaneHost.ePicture;

        case 4:
            return PaneHost.eGroup;
        }
    }

    public final static AutoShapeType
                           getEAutoShape(short eAutoShape) throws
                           com.mirafen.util.MissingImageMapException {
        switch (eAutoShape) {
        default:
            throw new com.mirafen.util.MissingImageMapException();

        case -1:
            return null;

        case 0:
            return AutoShapeType.eShapeRectangle;

        case 1:
            return AutoShapeType.eShapeOval;

        case 2:
            return AutoShapeType.eShapeLine;

        case 3:
            return AutoShapeType.eShapeTextBox;
        }
    }

    public final static int flipRGB(int rgb) {
        // Swaps the lowest and third bytes and keeps the other two: 0x00112233 becomes 0x00332211.
        return (rgb & 0x0000FF) << 16 | (rgb) & 0xFF00FF00 |
                (rgb & 0xFF0000) >>> 16;
    }

    public final static int getPaletteIndex(Palette pal, int rgb, int index) {
        // The high byte selects the colour kind. 0x01 and 0x04 return the fallback index, 0x08 and
        // 0x10 carry a palette index in the low 24 bits, and anything else is a byte-swapped RGB
        // matched to the nearest palette entry.
        switch (rgb & 0xFF000000) {
        case 0x01000000:
            return index;

        case 0x04000000:
            return index;

        case 0x08000000:
        case 0x10000000:
            int i = rgb & 0xFFFFFF;

            // indexes just past the first 63 colors are remapped
            if ((i > 63) && (i <= 65)) {
                // 64 becomes 0 and 65 becomes 1, the indexes isAutomaticPaletteIndex treats as
                // automatic.
                i = i - 63 - 1 + 0;
            }

            return i;

        default:
            return pal.getNearestPaletteIndex(flipRGB(rgb & 0xFFFFFF), index);
        }
    }

    public final static boolean isAutomaticColor(Palette pal, int i) {
        return hasPaletteIndex(i) &&
                isAutomaticPaletteIndex(getPaletteIndex(pal, i, 5));
    }

    public final static boolean
                           isAutomaticPaletteIndex(int paletteIndex) {
        return (paletteIndex >= 0) && (paletteIndex <= 1);
    }

    public final static boolean hasPaletteIndex(int i) {
        return ((i & 0xFF000000) == 0x10000000) ||
                ((i & 0xFF000000) == 0x08000000);
    }

    public static int getRGB(ClientStore store, int rgb, int index) {
        return getRGB(store.getPalette(), rgb, index);
    }

    /**
     * Gets the RGB value of an MSO color.
     * @param pal Palette
     * @param rgb int
     * @param index int
     * @return int
     */

    public static int getRGB(Palette pal, int rgb,
                                 int index) {
        switch (rgb & 0xFF000000) {
        case 0x01000000:
            return index;

        case 0x04000000:
            return index;

        case 0x08000000:
        case 0x10000000:
            int i = rgb & 0xFFFFFF;

            // The system colors above 63 are shifted: 64 and 65, the window's text and background,
            // become 0 and 1; 80, the tooltip background (a comment's fill), has no palette entry.
            if (i == 80)
                return 0xFFFFE1;
            if (i > 63)
                i = i - 63 - 1;

            return pal.getRGB(i);

        default:
            return flipRGB(rgb & 0xFFFFFF);
        }
    }

    /**
     * Gets the MSO value of an Excel color (used as fake MSO value).
     * @param pal Palette
     * @param mso int
     * @return int
     */
    public static int getMsoColor(Palette pal, int mso) {
        if (Palette.isExcelSystemColor(mso))
            return (mso + 63 + 1) | 0x08000000;
        else if (Palette.isExcelPaletteColor(mso))
            return mso | 0x08000000;
        else if(Palette.isPaletteColor(mso))
            return flipRGB(pal.getRGB(mso))& 0x00FFFFFF;
        else
            return flipRGB(mso)& 0x00FFFFFF;
    }
}
