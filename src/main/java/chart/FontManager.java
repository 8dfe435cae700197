package chart;

import com.mirafen.paint.DeviceContextBase;

/**
 * Makes the fonts of a chart part smaller while the part doesn't fit: the part is laid out with
 * its fonts, and as long as it asks for smaller ones, the heights of its font items are lowered a
 * point at a time, down to four points; if that is not enough, or the chart doesn't let its text
 * be made smaller, the part is told so. One manager serves all the parts of a painter.
 */
public class FontManager
{
    /** One point, in twips. */
    private static final int STEP = 20;
    /** The smallest height a font is made, in twips (four points). */
    private static final int MINIMUM = 80;

    public void layout(ChartBase part, DeviceContextBase dc)
    {
        int count = part.getFontItemCount();
        for (int i = 0; i < count; i++)
            part.initFontItem(dc, i);
        part.layoutWithCurrentFonts(dc);
        while (part.doReduceFonts(dc))
        {
            if (!part.isFontScaleAllowed() || !reduce(part))
            {
                part.reduceFontFailed(dc);
                return;
            }
            part.layoutWithCurrentFonts(dc);
        }
    }

    /** Lowers every font item that can go lower by a step; false when none could. */
    private static boolean reduce(ChartBase part)
    {
        boolean reduced = false;
        for (int i = 0; i < part.getFontItemCount(); i++)
        {
            int height = part.getFontItemHeight(i);
            if (height > MINIMUM)
            {
                part.setFontItemHeight(i, Math.max(MINIMUM, height - STEP));
                reduced = true;
            }
        }
        return reduced;
    }
}
