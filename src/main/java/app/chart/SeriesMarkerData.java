package app.chart;

import com.mirafen.drawing.ShapeFormat;
import com.mirafen.paint.ColorRef;
import com.mirafen.paint.Fill;
import com.mirafen.paint.Pen;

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
    /** A gradient read for the marker's fill, kept to be written back. */
    private String gradient;
    private boolean shadow;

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

    /** The marker as the file reader and writer see it, for the series of that index. */
    public RWMarkerImpl getRWMarker(int seriesIndex)
    {
        return new RWMarkerImpl(seriesIndex);
    }

    /**
     * The marker as a shape format: its style and size in points, its fill (the back color) and
     * its border (the fore color).
     */
    public class RWMarkerImpl implements ShapeFormat
    {
        private final int seriesIndex;

        RWMarkerImpl(int seriesIndex)
        {
            this.seriesIndex = seriesIndex;
        }

        /** The series whose automatic marker this is. */
        public int getSeriesIndex()
        {
            return seriesIndex;
        }

        public boolean isAuto()
        {
            return m_bAuto;
        }

        public short getStyle()
        {
            return m_sStyle;
        }

        /** A set style makes the marker no longer automatic. */
        public void setStyle(short style)
        {
            m_bAuto = false;
            m_sStyle = style;
        }

        /** The size in points. */
        public int getSize()
        {
            return m_iSize / 20;
        }

        public void setSize(int points)
        {
            m_iSize = points * 20;
        }

        public boolean isFillUsed()
        {
            return true;
        }

        public boolean isLineUsed()
        {
            return true;
        }

        public Fill getFill()
        {
            return new MarkerFill();
        }

        public Pen getPen()
        {
            return new MarkerPen();
        }

        /** True while both colors are the automatic ones. */
        public boolean isDefaultFormat()
        {
            return m_iForeground == 0 && m_iBackground == 0;
        }

        public void setExcel2007ShapePropertiesDefaults()
        {
            m_iForeground = 0;
            m_iBackground = 0;
        }

        public boolean isShadow()
        {
            return shadow;
        }

        public void setShadow(boolean shadow)
        {
            SeriesMarkerData.this.shadow = shadow;
        }

        public void setAuto()
        {
            m_bAuto = true;
        }
    }

    /** The fill of a marker: one solid color (the back color), or none (-1). */
    class MarkerFill implements Fill
    {
        public boolean isAuto()
        {
            return m_bAuto;
        }

        public boolean isSolid()
        {
            return m_iBackground != -1;
        }

        public void setSolid(int color)
        {
            m_iBackground = color;
        }

        public boolean isPattern()
        {
            return false;
        }

        /** A marker has no patterns: the pattern's foreground becomes its color. */
        public void setPattern(int patternIndex, int foregroundColor, int backgroundColor)
        {
            m_iBackground = foregroundColor;
        }

        public int getPattern()
        {
            return 0;
        }

        public int getForegroundColor()
        {
            return m_iBackground;
        }

        public int getBackgroundColor()
        {
            return m_iBackground;
        }

        public boolean isTransparent()
        {
            return m_iBackground == -1;
        }

        public void setTransparent()
        {
            m_iBackground = -1;
        }

        public double getTransparent()
        {
            return isTransparent() ? 1.0 : 0.0;
        }

        /** Only a wholly transparent fill removes the color. */
        public void setTransparent(double transparency)
        {
            if (transparency >= 1.0)
                m_iBackground = -1;
        }

        public String getGradientString()
        {
            return gradient;
        }

        public void setGradientString(String gradient)
        {
            SeriesMarkerData.this.gradient = gradient;
        }
    }

    /** The border of a marker: its fore color, or none (-1); what is set on the pen is set on the marker. */
    class MarkerPen extends Pen
    {
        MarkerPen()
        {
            super(m_iForeground == -1 ? NULL_STYLE : SOLID, m_iForeground, 0, m_bAuto);
        }

        @Override
        public void setStyle(int style)
        {
            super.setStyle(style);
            if (style == NULL_STYLE)
                m_iForeground = -1;
        }

        @Override
        public void setColor(int color)
        {
            super.setColor(color);
            m_iForeground = color;
        }

        @Override
        public void setColor(ColorRef colorRef)
        {
            super.setColor(colorRef);
            m_iForeground = getColor();
        }
    }
}
