package image;

/**
 * The pixels of an image to encode: either one palette index byte per pixel with its palette,
 * or one ARGB int per pixel. Rows run from top to bottom.
 */
public class ImageData
{
    /** Color types: palette indices, RGB, and RGB with alpha. */
    public static final int eIndexed = 1;
    public static final int eRGB = 2;
    public static final int eRGBAlpha = 6;

    public final int m_nWidth;
    public final int m_nHeight;
    public final int m_nColorType;
    /** Bits needed for a palette index: 1, 2, 4 or 8. */
    public final int m_nBitsPerPixel;
    public final byte[] m_red;
    public final byte[] m_green;
    public final byte[] m_blue;
    /** The palette index drawn as transparent, or -1. */
    public final int m_nTransparentIndex;
    /** The RGB drawn as transparent in an RGB image, or -1. */
    public final int m_nTransparentRGB;
    public final byte[] m_bImage;
    public final int[] m_iImage;

    /**
     * An indexed image.
     * @param transparentIndex the palette index drawn as transparent, or null
     */
    public ImageData(int width, int height, int bitsPerPixel, byte[] red, byte[] green, byte[] blue,
                     Integer transparentIndex, byte[] image)
    {
        m_nWidth = width;
        m_nHeight = height;
        m_nColorType = eIndexed;
        m_nBitsPerPixel = bitsPerPixel;
        m_red = red;
        m_green = green;
        m_blue = blue;
        m_nTransparentIndex = transparentIndex != null ? transparentIndex : -1;
        m_nTransparentRGB = -1;
        m_bImage = image;
        m_iImage = null;
    }

    /** An RGB image whose background color is drawn as transparent. */
    public ImageData(int width, int height, int backgroundRGB, int[] image)
    {
        this(width, height, eRGB, backgroundRGB & 0xFFFFFF, image);
    }

    /** An RGB image, with or without its alpha channel. */
    public ImageData(int width, int height, boolean alpha, int[] image)
    {
        this(width, height, alpha ? eRGBAlpha : eRGB, -1, image);
    }

    private ImageData(int width, int height, int colorType, int transparentRGB, int[] image)
    {
        m_nWidth = width;
        m_nHeight = height;
        m_nColorType = colorType;
        m_nBitsPerPixel = 8;
        m_red = null;
        m_green = null;
        m_blue = null;
        m_nTransparentIndex = -1;
        m_nTransparentRGB = transparentRGB;
        m_bImage = null;
        m_iImage = image;
    }

    public boolean isIndexed()
    {
        return m_nColorType == eIndexed;
    }

    public int getPaletteSize()
    {
        return m_red != null ? m_red.length : 0;
    }
}
