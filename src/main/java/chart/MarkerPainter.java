package chart;

import app.chart.SeriesMarkerData;
import com.mirafen.paint.Bounds;
import com.mirafen.paint.DeviceContextBase;

/**
 * Sizes and draws the markers of the points of a series (and of their legend keys). The marker
 * styles are 0 none, 1 square, 2 diamond, 3 triangle, 4 x, 5 star, 6 short dash, 7 long dash,
 * 8 circle, 9 plus. An automatic marker takes the style and colors that ChartLimits gives the
 * series of its automatic index; the styles drawn with lines only (x, star, plus) are not
 * filled.
 */
public class MarkerPainter
{
    /** An empty marker at the point, as interpolated points have. */
    public static void sizeEmpty(Bounds r, int x, int y)
    {
        r.setBounds(x, y, 0, 0);
    }

    /**
     * The box of the marker centered on the point: forceSize in twips, or with -1 the marker's
     * own size (the automatic size for an automatic marker).
     */
    public static void size(DeviceContextBase dc, SeriesMarkerData marker, Bounds r, int autoIndex, int x, int y, int forceSize)
    {
        int twips = forceSize != -1 ? forceSize
                : isAuto(marker) ? ChartLimits.getMarkerAutoSize() : marker.m_iSize;
        int width = dc.twips2DeviceX(twips);
        int height = dc.twips2DeviceY(twips);
        r.setBounds(x - width / 2, y - height / 2, width, height);
    }

    /** Draws the marker in its box. */
    public void draw(DeviceContextBase dc, SeriesMarkerData marker, Bounds r, int autoIndex)
    {
        boolean auto = isAuto(marker);
        short style = auto ? ChartLimits.getMarkerAutoStyle(autoIndex) : marker.m_sStyle;
        if (style == 0 || r.isEmpty())
            return;
        int foreground = auto ? ChartLimits.getMarkerAutoForeground(autoIndex) : marker.m_iForeground;
        int background = auto ? ChartLimits.getMarkerAutoBackground(autoIndex) : marker.m_iBackground;
        dc.setPen(foreground);
        if (background == -1)
            dc.setNullFill();
        else
            dc.setFill(background);

        int left = r.x;
        int top = r.y;
        int right = r.x + r.width;
        int bottom = r.y + r.height;
        int midX = r.x + r.width / 2;
        int midY = r.y + r.height / 2;
        switch (style)
        {
            case 1:
                dc.rectangle(left, top, r.width, r.height);
                break;
            case 2:
                dc.polygon(new int[] { midX, right, midX, left }, new int[] { top, midY, bottom, midY }, 4);
                break;
            case 3:
                dc.polygon(new int[] { midX, right, left }, new int[] { top, bottom, bottom }, 3);
                break;
            case 4:
                dc.line(left, top, right, bottom);
                dc.line(left, bottom, right, top);
                break;
            case 5:
                dc.line(left, top, right, bottom);
                dc.line(left, bottom, right, top);
                dc.line(midX, top, midX, bottom);
                break;
            case 6:
                dc.line(midX - r.width / 4, midY, midX + r.width / 4, midY);
                break;
            case 7:
                dc.line(left, midY, right, midY);
                break;
            case 8:
                dc.oval(left, top, r.width, r.height);
                break;
            case 9:
                dc.line(midX, top, midX, bottom);
                dc.line(left, midY, right, midY);
                break;
            default:
                break;
        }
    }

    private static boolean isAuto(SeriesMarkerData marker)
    {
        return marker == null || marker.m_bAuto;
    }
}
