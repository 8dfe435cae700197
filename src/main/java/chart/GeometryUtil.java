package chart;

import com.mirafen.paint.Bounds;
import com.mirafen.paint.CellPoint;

/**
 * The geometry of the spokes of a radial chart. Angles are in degrees, measured as on the screen:
 * 0 points right and -90 up, since the y axis points down.
 */
public final class GeometryUtil
{
    private GeometryUtil()
    {
    }

    /** The part of a length at that angle that runs along the x axis. */
    public static double getAdjacent(int length, double angle)
    {
        return length * Math.cos(Math.toRadians(angle));
    }

    /** The part of a length at that angle that runs along the y axis. */
    public static double getOpposite(int length, double angle)
    {
        return length * Math.sin(Math.toRadians(angle));
    }

    /**
     * The line of that length across a spoke at that angle, centered on the point (x, y): a tick
     * mark of the spoke.
     */
    public static void getPerpendicularLine(int x, int y, int length, double angle, CellPoint begin, CellPoint end)
    {
        double across = angle + 90;
        int dx = (int) Math.round(getAdjacent(length, across) / 2);
        int dy = (int) Math.round(getOpposite(length, across) / 2);
        begin.x = x - dx;
        begin.y = y - dy;
        end.x = x + dx;
        end.y = y + dy;
    }

    /**
     * Places a label outside the end of a spoke: on the spoke's line beyond its end, with the side
     * that faces the chart's center touching the end point. The spoke runs from the start to the
     * end point, at the given angle when the two points meet; the end point lies beyond the
     * spoke's length dist, so the label stays clear of the chart.
     */
    public static void positionOutside(Bounds label, int startX, int startY, int endX, int endY, int dist, double angle)
    {
        double ux = endX - startX;
        double uy = endY - startY;
        double length = Math.sqrt(ux * ux + uy * uy);
        if (length == 0)
        {
            ux = Math.cos(Math.toRadians(angle));
            uy = Math.sin(Math.toRadians(angle));
        }
        else
        {
            ux /= length;
            uy /= length;
        }
        double reach = Math.abs(ux) * label.width / 2.0 + Math.abs(uy) * label.height / 2.0;
        double centerX = endX + ux * reach;
        double centerY = endY + uy * reach;
        label.x = (int) Math.round(centerX - label.width / 2.0);
        label.y = (int) Math.round(centerY - label.height / 2.0);
    }
}
