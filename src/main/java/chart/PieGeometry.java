package chart;

/**
 * The ellipse a pie is drawn in: its center and its two half axes.
 */
public class PieGeometry
{
    public int m_centerX;
    public int m_centerY;
    public int m_majorAxis;
    public int m_minorAxis;

}
