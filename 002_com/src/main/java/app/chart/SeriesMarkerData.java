package app.chart;

/**
 * The marker of a series or data point as stored: automatic, none (style 0), or a style with
 * fore and back colors and a size in twips. A color of -1 is no color.
 */
public class SeriesMarkerData
{
    public boolean m_bAuto = true;
    public short m_sStyle;
    public int m_iForeground;
    public int m_iBackground;
    public int m_iSize;

    public void setAuto()
    {
        m_bAuto = true;
    }

    public void setNone()
    {
        m_bAuto = false;
        m_sStyle = 0;
    }

    public boolean isNone()
    {
        return !m_bAuto && m_sStyle == 0;
    }

    public void setStyle(short style)
    {
        m_sStyle = style;
    }

    public void setForeground(int color)
    {
        m_iForeground = color;
    }

    public void setBackground(int color)
    {
        m_iBackground = color;
    }

    public void setSize(int twips)
    {
        m_iSize = twips;
    }
}
