/*
 * Renders a chart into an offscreen image, or into a caller-supplied Graphics, and writes the
 * captured pixels in one of several formats. drawChart picks the palette mode before drawing: a
 * fixed palette (standard, explicit, gray scale or counted colors) or none. It then fills and
 * draws the image, records image map regions, and capturePixels stores the raw pixels.
 * getImageData turns those pixels into a cached ImageData, either indexed or true color, and sets
 * paletteArray as a side effect. Every writer (PNG, RLE GIF, BMP/DIB with optional RLE8, hex or
 * ASCII85 EPS, raw, plain RGB) then reads that ImageData together with paletteArray. Palette
 * settings must be made before drawing, and the image map getters fail unless setCreateImageMap or
 * an encode call built a map.
 */
package com.mirafen;

import chart.ChartMapConstants;

import colors.ColorList;

import image.ImageData;
import image.PixelBytesEncoder;
import image.PixelsEncoder;

import app.peer.BaseControlAdapter;
import app.peer.ImageCompressor;
import app.peer.ImageProducerAdapter;

import com.mirafen.drawing.ColorCounter;
import com.mirafen.paint.ImageMapElement;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.IntRect;
import com.mirafen.paint.Palette;
import com.mirafen.paint.PolygonCoords;
import com.mirafen.util.Array;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.ItemTable;
import com.mirafen.util.SortableItem;
import com.mirafen.util.Comparator;
import com.mirafen.util.ArrayValue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes images into various formats.
 */
public class ImageEncoder extends ObjectBase
{
    /**
     * Regions recorded while drawing. Null means no map is built, and then every coordinate or
     * element getter fails through ensureImageMap.
     */
    private ImageMapElement imageMap;
    /**
     * The image the last offscreen draw used, or the image given to writeImage; capturePixels sets
     * it to null when destroyImage is on.
     */
    private Image originalImage;
    /**
     * Upper bound for palettes built after capture. resetPaletteSettings sets it to -1, so only
     * setOptimizedPalette and useOptimizedPalette give it a usable size again.
     */
    private int optimizedPaletteSize;
    /**
     * Explicit palette from setPalette. Its entries are stored with alpha 255 so they compare
     * equal to captured pixels, which are forced opaque too.
     */
    private ColorList paletteColors;
    private boolean allColors;
    private boolean standardPalette;
    private boolean grayScalePalette;
    /**
     * When true, the colors of standard16ColorTable are never masked or merged during palette
     * reduction (see isFreeColor).
     */
    private boolean standard16Colors;
    private boolean antiAlias;
    private boolean packBits;
    private boolean rle;
    /**
     * Chart whose encodeDraw paints the image. drawChart fails without it and may call encodeDraw
     * up to three times per draw: color count, device context pass and plain Graphics pass.
     */
    private JChart imageDrawer;
    /**
     * When non-null, drawChart paints straight into this Graphics and captures no pixels.
     */
    private Graphics graphics;
    private Color backgroundColor;
    private Color fillColor;
    /**
     * Palette fetched from the peer on each offscreen draw; getPaletteColors turns it into colors
     * that palette reduction keeps unchanged.
     */
    private Palette palette;
    /**
     * Used by twips2Device. It stays 96 if the toolkit cannot report a resolution.
     */
    private int screenDpi;
    /**
     * Palette fixed before drawing (standard, explicit, gray or counted). When non-null, captured
     * pixels are mapped onto it; otherwise getImageData builds a palette after capture.
     */
    private ColorList currentColors;
    /**
     * Counted colors kept only as protected colors when counting is off or antialiasing is on.
     * isSortedColor stops reduction from changing them.
     */
    private ColorList sortedColors;
    /**
     * Pixels per inch of the last draw. writeEpsHeader divides by it to size the bounding box in
     * points.
     */
    private int resolutionX;
    private int resolutionY;
    private boolean countColors;
    /**
     * Offset passed to the image map's init before drawing, shifting every recorded coordinate by
     * this amount.
     */
    private int imageMapOffsetX;
    private int imageMapOffsetY;
    /**
     * Set by drawChart, writeImage(os, Image, format) and encodePNG. Every ImageData built here
     * takes its width and height from these two fields.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Sixteen ARGB values, used only as a lookup set by isStandard16Color.
     */
    private final static int[] standard16ColorTable = { -16777216, -16776961, -16711936, -16711681, -65536, -65281, -256, -1, -16777088, -16744448, -16744320, -8388608, -8388480, -8355840, -8355712, -4144960 };
    /**
     * Lazy ColorList of the peer palette. drawChart resets it on each offscreen draw because the
     * peer palette is fetched again.
     */
    private ColorList paletteCache;
    private ColorList standard16Cache;
    private ColorList standardPaletteCache;
    /**
     * Palette of the last ImageData from buildImageData, or null after buildDirectImage. The BMP,
     * EPS and pixel lookup code all read it, so it must belong to the current imageData.
     */
    private int[] paletteArray;
    /**
     * Cache that getImageData returns until capturePixels stores new pixels.
     */
    private ImageData imageData;
    /**
     * Lowest bits per color component that buildReducedImageData may mask free colors down to
     * before it merges them. A value of 8 skips masking.
     */
    private int colorFidelity;
    /**
     * Number of bytes, 0 to 3, already packed big-endian into base85Accumulator.
     */
    private int base85Index;
    private long base85Accumulator;
    /**
     * Characters written on the current ASCII85 output line; writeAscii85Char breaks the line
     * after 80.
     */
    private int lineCharCount;
    /**
     * ARGB table that getStandardPalette turns into the standard palette.
     */
    private static int[] standardPaletteTable = { -1, -52, -103, -154, -205, -256, -13057, -13108, -13159, -13210, -13261, -13312, -26113, -26164, -26215, -26266, -26317, -26368, -32640, -39169, -39220, -39271, -39322, -39373, -39424, -52225, -52276, -52327, -52378, -52429, -52480, -65281, -65332, -65383, -65434, -65485, -65536, -3342337, -3342388, -3342439, -3342490, -3342541, -3342592, -3355393, -3355444, -3355495, -3355546, -3355597, -3355648, -3368449, -3368500, -3368551, -3368602, -3368653, -3368704, -3381505, -3381556, -3381607, -3381658, -3381709, -3381760, -3394561, -3394612, -3394663, -3394714, -3394765, -3394816, -3407617, -3407668, -3407719, -3407770, -3407821, -3407872, -4144960, -6684673, -6684724, -6684775, -6684826, -6684877, -6684928, -6697729, -6697780, -6697831, -6697882, -6697933, -6697984, -6710785, -6710836, -6710887, -6710938, -6710989, -6711040, -6723841, -6723892, -6723943, -6723994, -6724045, -6724096, -6736897, -6736948, -6736999, -6737050, -6737101, -6737152, -6749953, -6750004, -6750055, -6750106, -6750157, -6750208, -6908266, -8355712, -8355840, -8388480, -8388608, -10027009, -10027060, -10027111, -10027162, -10027213, -10027264, -10040065, -10040116, -10040167, -10040218, -10040269, -10040320, -10053121, -10053172, -10053223, -10053274, -10053325, -10053376, -10066177, -10066228, -10066279, -10066330, -10066381, -10066432, -10079233, -10079284, -10079335, -10079386, -10079437, -10079488, -10092289, -10092340, -10092391, -10092442, -10092493, -10092544, -12566464, -13369345, -13369396, -13369447, -13369498, -13369549, -13369600, -13382401, -13382452, -13382503, -13382554, -13382605, -13382656, -13395457, -13395508, -13395559, -13395610, -13395661, -13395712, -13408513, -13408564, -13408615, -13408666, -13408717, -13408768, -13421569, -13421620, -13421671, -13421722, -13421773, -13421824, -13434625, -13434676, -13434727, -13434778, -13434829, -13434880, -16711681, -16711732, -16711783, -16711834, -16711885, -16711936, -16724737, -16724788, -16724839, -16724890, -16724941, -16724992, -16737793, -16737844, -16737895, -16737946, -16737997, -16738048, -16744320, -16744448, -16750849, -16750900, -16750951, -16751002, -16751053, -16751104, -16763905, -16763956, -16764007, -16764058, -16764109, -16764160, -16776961, -16777012, -16777063, -16777088, -16777114, -16777165, -16777216 };
    private PixelBytesEncoder pixelBytesEncoder;
    private PixelsEncoder pixelsEncoder;
    /**
     * Freshly captured pixels: palette indices when the image had a fixed palette, otherwise ARGB
     * values. getImageData consumes them and sets both back to null.
     */
    private byte[] pixelBytes;
    private int[] pixelData;
    /**
     * When false, capturePixels clears the pixel buffers without reading the image.
     */
    private boolean captureEnabled;
    /**
     * When true, originalImage is set to null once its pixels have been read.
     */
    private boolean destroyImage;
    /**
     * Uppercase hex characters indexed by nibble value, used by writeHexByte.
     */
    private byte[] hexDigits = new byte[] { (byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9', (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F' };

    /**
     * Result of classOrNull, looked up once by the first Pixels instance and then passed to every
     * Pixels ItemTable.
     */
    static Class sClass;

    /**
     * Element class of the region Array in writeClipRegions, loaded on first use and then reused.
     */
    static Class regionRectClass;

    /**
     * Create a default ImageEncoder object.
     */
    public ImageEncoder()
    {
        // Defaults: an optimized palette of up to 256 colors that keeps the standard 16 colors,
        // bit packing on, RLE off, color counting on, fidelity 6, and 96 pixels per inch until
        // drawing sets the real values.
        optimizedPaletteSize = 256;
        allColors = false;
        standardPalette = false;
        grayScalePalette = false;
        standard16Colors = true;
        antiAlias = false;
        packBits = true;
        rle = false;
        graphics = null;
        backgroundColor = null;
        fillColor = null;
        palette = null;
        screenDpi = 96;
        // getScreenResolution can throw, for example in a headless environment; the catch keeps
        // the default of 96.
        try
        {
            screenDpi = java.awt.Toolkit.getDefaultToolkit().getScreenResolution();
        }
        catch (Exception e)
        {
        }
        currentColors = null;
        sortedColors = null;
        resolutionX = 96;
        resolutionY = 96;
        countColors = true;
        imageMapOffsetX = 0;
        imageMapOffsetY = 0;
        paletteCache = null;
        standard16Cache = null;
        standardPaletteCache = null;
        paletteArray = null;
        colorFidelity = 6;
        base85Index = 0;
        lineCharCount = 0;
        pixelBytesEncoder = null;
        pixelsEncoder = null;
        captureEnabled = true;
        destroyImage = false;
    }

    public void encode(com.mirafen.View view, GRChart gr__chart, String s, OutputStream os) throws Exception
    {
        // Converts the chart's object position through the view into a pixel rectangle, whose
        // width and height size the new drawer.
        final Rectangle pixelRect = new Rectangle();
        final GRObjectPos chartRect = gr__chart.getPos();
        view.objectPosToPixels(chartRect.getX1(), chartRect.getY1(), chartRect.getX2(), chartRect.getY2(), pixelRect);
        JChart drawer = JChart.create(gr__chart.getFcChartImpl().getChart(), pixelRect.width, pixelRect.height);
        // Draws and writes in format s at 72 pixels per inch on both axes.
        drawer.encode(s, null, os, 72, 72);
        // Takes over the drawer encoder's image map, so the coordinate getters of this object then
        // answer for the image just written.
        imageMap = drawer.getImageEncoder().imageMap;
    }

    public void encode(com.mirafen.View view, com.mirafen.ChartShape chartShape, OutputStream outputStream) throws Exception {
        // Same sizing path as the GRChart overload, but always writes PNG and leaves this
        // encoder's image map as it was.
        final GRChart chart = (GRChart) chartShape.grObject;
        Rectangle pixelRect = new Rectangle();
        final GRObjectPos chartPos = chart.getPos();
        view.objectPosToPixels(chartPos.getX1(), chartPos.getY1(), chartPos.getX2(), chartPos.getY2(), pixelRect);
        JChart drawer = JChart.create(chart.getFcChartImpl().getChart(), pixelRect.width, pixelRect.height);
        drawer.encode("png", null, outputStream, 72, 72);
    }

    /**
     * Get a color table for the final image. The format of this color table is
     * a simple array of RGB values (Red, Green, Blue) in the order of the color table.
     * @return An array of 256 ints or less representing the color palette, or null
     * if the image has no palette.
     */
    public int[] getPalette()
    {
        return paletteArray;
    }

    /**
     * Get the background color of the image.
     * @return A background color or null if none has been set.
     */
    public Color getBackgroundColor()
    {
        return backgroundColor;
    }

    /**
     * Get the original image generated by the last call to one of the
     * encoder's encode methods or the writeImage method.
     * @return A native image.
     */
    public Image getOriginalImage()
    {
        return originalImage;
    }

    /**
     * Get an image that is equivalent to the image written using the writeImage
     * methods. This could be used to return an indexed GIF or PNG image as native
     * image.
     * @return A native image.
     */
    public Image getImage()
    {
        // Builds or reuses the ImageData and wraps it in a producer. It returns null when nothing
        // has been captured, because getImageData then has no pixels to build from.
        final ImageData imageData = getImageData();
        if (imageData != null)
        {
            final Toolkit toolkit = Toolkit.getDefaultToolkit();
            final Image image = toolkit.createImage(new ImageProducerAdapter(imageData));
            return image;
        }
        return null;
    }

    /**
     * Check if the image map has been setup.
     * @return True if the image map exists.
     */
    public boolean isCreateImageMap()
    {
        return imageMap != null;
    }

    /**
     * Sets the flag which turns on antialiasing.
     * @param antiAlias   Flag indicating if antialiasing should be set or not.
     */
    public void setAntiAliasing(boolean antiAlias)
    {
        this.antiAlias = antiAlias;
    }

    /**
     * Set the background color of the image. Unless a fill color is set, the image
     * is also filled with this color before drawing.
     * @param backColor Color to use as the background of the image.
     * @see #setFillColor
     */
    public void setBackgroundColor(Color backColor)
    {
        this.backgroundColor = backColor;
    }

    /**
     * Generate indexed images with the highest color accuracy. Colors are only
     * merged with similar colors when the palette is too large.
     */
    public void setColorFidelityAbsolute()
    {
        setColorFidelity(8);
    }

    /**
     * Generate indexed images with high color accuracy.
     */
    public void setColorFidelityHigh()
    {
        setColorFidelity(7);
    }

    /**
     * Generate indexed images with low color accuracy. This
     * forces colors to group together.
     */
    public void setColorFidelityLow()
    {
        setColorFidelity(5);
    }

    /**
     * The default color accuracy for indexed images.
     */
    public void setColorFidelityNormal()
    {
        setColorFidelity(6);
    }

    /**
     * Turns creation of the image map information on or off. It can be
     * accessed using the coordinate methods.
     * @param mappingFlag True to create this information otherwise false.
     */
    public void setCreateImageMap(boolean mappingFlag)
    {
        // Turning the map on always replaces an existing map with an empty one; turning it off
        // discards it.
        this.imageMap = mappingFlag ? new ImageMapElement() : null;
    }

    /**
     * Set a Graphics object that can be used to draw onto.
     * @param g A Graphics object or null to reset.
     */
    public void setGraphics(Graphics g)
    {
        // A non-null Graphics drops every captured buffer, the cached ImageData and the image map.
        // After that, writers find no image until an offscreen draw happens.
        graphics = g;
        if (g != null)
        {
            currentColors = null;
            originalImage = null;
            imageMap = null;
            pixelBytes = null;
            pixelData = null;
            imageData = null;
        }
    }

    /**
     * This specifies the default URL of the image map.
     * @param urlLink A URL to link to.
     */
    public void setImageMapDefaultUrl(String urlLink) throws com.mirafen.CellException
    {
        // Fails through ensureImageMap unless a map exists, so the URL is never set on a null map.
        ensureImageMap();
        imageMap.setUrlAttribute(urlLink);
    }

    /**
     * This specifies the name of the image map.
     * @param mapName A name for the map.
     */
    public void setImageMapName(String mapName) throws com.mirafen.CellException
    {
        ensureImageMap();
        imageMap.setNameAttribute(mapName);
    }

    /**
     * Construct an optimized palette if necessary where colors are grouped
     * if the number of colors exceeds the given amount. This is the default setting
     * for encoding images.
     * @param paletteSize The maximum size of the palette after it is optimized.
     * This value can be from 1 to 256.
     */
    public void setOptimizedPalette(int paletteSize) throws com.mirafen.CellException
    {
        // Only 1 to 256 is accepted. The reset turns off every other palette mode first, so this
        // size becomes the active setting.
        if (paletteSize <= 0 || paletteSize > 256)
        {
            throwBadArgument();
        }
        resetPaletteSettings();
        optimizedPaletteSize = paletteSize;
    }

    /**
     * Set a palette of colors to be used instead of the standard colors.
     * @param colorTable A table of RGB entries specifying the colors of the palette in
     * the order of the color table. It can contain up to 256 values.
     */
    public void setPalette(int[] colorTable) throws com.mirafen.CellException
    {
        if ((colorTable == null) || (colorTable.length == 0) || (colorTable.length > 256))
        {
            throwBadArgument();
        }
        resetPaletteSettings();
        // Storing the entries before drawing makes drawChart use them as currentColors, which
        // overrides optimized and all-colors output.
        paletteColors = new ColorList(null, true, false, false);
        for (int i = 0; i < colorTable.length; i++)
        {
            // Alpha is forced to 255 so the entries match captured pixels, which capturePixels
            // also makes opaque.
            paletteColors.add(0xFF000000 | colorTable[i]);
        }
        paletteColors.shrink();
    }

    /**
     * Set a palette of colors to be used instead of the standard colors.
     * @param red The red component of the palette in order of the color table.
     * @param green The green component of the palette in order of the color table. There must be
     * the same number of entries as the red table and the blue table.
     * @param blue The blue component of the palette in order of the color table. There must be
     * the same number of entries as the red table and the green table.
     */
    public void setPalette(byte[] red, byte[] green, byte[] blue) throws com.mirafen.CellException
    {
        if ((red == null) || (green == null) || (blue == null) ||
                (red.length == 0) || (green.length == 0) || (blue.length == 0) ||
                (red.length != green.length) || (red.length != blue.length))
        {
            throwBadArgument();
        }
        resetPaletteSettings();
        paletteColors = new ColorList(null, true, false, false);
        for (int i = 0; i < red.length; i++)
        {
            // Each byte is masked with 0xFF because Java bytes are signed: a red byte of -1
            // becomes 255, not a negative component.
            paletteColors.add(0xFF000000 | ((red[i] & 0xFF) << 16) | ((green[i] & 0xFF) << 8) | (blue[i] & 0xFF));
        }
        paletteColors.shrink();
    }

    /**
     * This specifies if the image encoder should keep the standard 16 colors in the
     * palette when an optimized palette is reduced.
     * @param standard16Flag A flag indicated whether the standard 16 colors should be kept in
     * any optimized palettes.
     */
    public void setUseStandard16Colors(boolean standard16Flag)
    {
        standard16Colors = standard16Flag;
    }

    /**
     * Use a full 24 bit true color image instead of an optimized palette.
     */
    public void useAllColors()
    {
        // Clearing the other modes first means this is the only active mode. A palette fixed
        // before drawing still wins (see isAllColorsMode).
        resetPaletteSettings();
        allColors = true;
    }

    /**
     * Use a palette of 256 gray scale colors.
     */
    public void useGrayScalePalette()
    {
        // drawChart builds the 256 gray entries as currentColors when it next draws offscreen.
        resetPaletteSettings();
        grayScalePalette = true;
    }

    /**
     * Construct an optimized palette where colors are grouped
     * if the number of colors exceeds 256. This is the default setting
     * for encoding images.
     */
    public void useOptimizedPalette()
    {
        // Restores the default of at most 256 colors after resetPaletteSettings set the size to
        // -1.
        resetPaletteSettings();
        optimizedPaletteSize = 256;
    }

    /**
     * Use the built-in standard palette.
     */
    public void useStandardPalette()
    {
        // drawChart picks up this flag on the next offscreen draw and uses the cached standard
        // palette as currentColors.
        resetPaletteSettings();
        standardPalette = true;
    }

    /**
     * Writes a BMP image.
     * @param os Any OutputStream.
     */
    public void writeBMP(OutputStream os) throws IOException, com.mirafen.CellException
    {
        if (os != null)
        {
            final ImageData imageData = getImageData();
            if (imageData != null)
            {
                // The DIB part is buffered first so its length is known before the 14-byte file
                // header that precedes it is written.
                final ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
                writeDibData(baos, imageData);
                baos.close();
                writeByte(os, 'B');
                writeByte(os, 'M');
                // The size field is written as 54 plus the buffered DIB length, little-endian.
                writeInt(os, 54 + baos.size());
                writeShort(os, 0);
                writeShort(os, 0);
                // The pixel data offset is 54 plus four bytes per palette entry for indexed
                // depths; for example 16 entries at 4 bits give 54 + 64 = 118, and 24-bit images
                // give 54.
                writeInt(os, 54 + (getBitDepth(imageData) < 24 ? (paletteArray.length << 2) : 0));
                os.write(baos.toByteArray(), 0, baos.size());
            }
            else
            {
                throwGeneral();
            }
        }
        else
        {
            throwBadArgument();
        }
    }

    /**
     * Writes a Device Independent Bitmap image.
     * @param os Any OutputStream.
     */
    public void writeDIB(OutputStream os) throws IOException, com.mirafen.CellException
    {
        if (os != null)
        {
            final ImageData imageData = getImageData();
            if (imageData != null)
            {
                // Writes the header, any palette and the rows without the BMP file header.
                writeDibData(os, imageData);
            }
            else
            {
                throwGeneral();
            }
        }
        else
        {
            throwBadArgument();
        }
    }

    /**
     * Writes an Encapsulated PostScript image.
     * @param os Any OutputStream.
     * @param type 1 writes a hex encoded image, 2 and 3 write an ASCII85 encoded color image.
     */
    public void writeEPSIMG(OutputStream os, int type) throws IOException, com.mirafen.CellException
    {
        if (os != null)
        {
            final ImageData imageData = getImageData();
            if (imageData != null)
            {
                // Types 2 and 3 produce the same output, because writeEpsPalette only calls
                // writeEpsObject; any other type fails as a bad argument.
                switch (type)
                {
                    case 1:
                        writeEpsImage(os, imageData);
                        break;
                    case 2:
                        writeEpsObject(os, imageData);
                        break;
                    case 3:
                        writeEpsPalette(os, imageData);
                        break;
                    default:
                        throwBadArgument();
                }
            }
            else
            {
                throwGeneral();
            }
        }
        else
        {
            throwBadArgument();
        }
    }

    /**
     * Write the image in the given format. If an encoder class is found for the format it is
     * used, otherwise the built-in writer for the format.
     * @param os Any OutputStream.
     * @param s A format name such as GIF, PNG, RLEGIF, RAW, DIB, BMP, EPSIMG1, EPSIMG2, EPSIMG3, PDFIMG
     * or any other format an encoder class is found for.
     * @see #setGraphics
     */
    public void writeImage(OutputStream os, String s) throws IOException, com.mirafen.CellException, ClassNotFoundException, IllegalAccessException, InstantiationException {
        if (os == null || s == null) {
            throwBadArgument();
        }
        // GIF names use the built-in RLE GIF writer unless a class found for the name is an
        // ImageCompressor. In that case control falls through to the generic path below. Every
        // built-in name follows this same pattern.
        if (s.equalsIgnoreCase("GIF") || s.equalsIgnoreCase("image/gif")) {
            if (!(createEncoderOrNull(s) instanceof ImageCompressor)) {
                writeRLEGIF(os);
                return;
            }
        }
        if (s.equalsIgnoreCase("PNG") || s.equalsIgnoreCase("image/png")) {
            if (!(createEncoderOrNull(s) instanceof ImageCompressor)) {
                writePNG(os);
                return;
            }
        }
        if (s.equalsIgnoreCase("RLEGIF") || s.equalsIgnoreCase("image/rlegif")) {
            if (!(createEncoderOrNull(s) instanceof ImageCompressor)) {
                writeRLEGIF(os);
                return;
            }
        }
        if (s.equalsIgnoreCase("RAW")) {
            if (!(createEncoderOrNull(s) instanceof ImageCompressor)) {
                writeRaw(os);
                return;
            }
        }
        if (s.equalsIgnoreCase("DIB")) {
            if (!(createEncoderOrNull(s) instanceof ImageCompressor)) {
                writeDIB(os);
                return;
            }
        }
        if (s.equalsIgnoreCase("BMP")) {
            if (!(createEncoderOrNull(s) instanceof ImageCompressor)) {
                writeBMP(os);
                return;
            }
        }
        if (s.equalsIgnoreCase("EPSIMG1")) {
            if (!(createEncoderOrNull(s) instanceof ImageCompressor)) {
                writeEPSIMG(os, 1);
                return;
            }
        }
        if (s.equalsIgnoreCase("EPSIMG2")) {
            if (!(createEncoderOrNull(s) instanceof ImageCompressor)) {
                writeEPSIMG(os, 2);
                return;
            }
        }
        if (s.equalsIgnoreCase("EPSIMG3")) {
            if (!(createEncoderOrNull(s) instanceof ImageCompressor)) {
                writeEPSIMG(os, 3);
                return;
            }
        }
        if (s.equalsIgnoreCase("PDFIMG")) {
            if (!(createEncoderOrNull(s) instanceof ImageCompressor)) {
                writePdfImg(os);
                return;
            }
        }
        // Names with no built-in writer, or whose class is an ImageCompressor, are instantiated
        // here. The instance must be an ImageCompressor, and it receives the image rebuilt by
        // getImage.
        Class cl = getMapperClass(s);
        if (cl == null) {
            throwBadArgument();
        }
        Object w = cl.newInstance();
        if (w == null || (!(w instanceof ImageCompressor))) {
            throwBadArgument();
        }
        writeImage(os, (ImageCompressor) w);
        os.flush();
    }

    /**
     * Writes a PNG image.
     * @param os Any OutputStream.
     */
    public void writePNG(OutputStream os) throws IOException, com.mirafen.CellException
    {
        if (os != null)
        {
            final ImageData imageData = getImageData();
            if (imageData != null)
            {
                // The encoder is created once and reused; it returns the whole PNG as a byte
                // array, which is written in one call.
                os.write(getPixelBytes().encode(imageData));
            }
            else
            {
                throwGeneral();
            }
        }
        else
        {
            throwBadArgument();
        }
    }

    /**
     * Writes the raw image data: one byte per pixel for indexed images, otherwise
     * 32 bit values which include alpha, red, green and blue.
     * @param os Any OutputStream.
     */
    public void writeRaw(OutputStream os) throws IOException, com.mirafen.CellException
    {
        if (os != null)
        {
            final ImageData imageData = getImageData();
            if (imageData != null)
            {
                // color type 1: one palette index byte per pixel
                if (imageData.m_nColorType == 1)
                {
                    os.write(imageData.m_bImage);
                }
                else
                {
                    for (int i = 0; i < imageData.m_iImage.length; i++)
                    {
                        // Each ARGB value is written little-endian, so 0xFF102030 becomes the
                        // bytes 30 20 10 FF.
                        writeInt(os, imageData.m_iImage[i]);
                    }
                }
            }
            else
            {
                throwGeneral();
            }
        }
        else
        {
            throwBadArgument();
        }
    }

    /**
     * allColors produces true color only when no palette was fixed before drawing. A standard,
     * explicit, gray or counted palette in currentColors takes priority.
     */
    private boolean isAllColorsMode()
    {
        return allColors && (currentColors == null);
    }

    /**
     * Writes a GIF image. Fails if the image may have more than 256 colors.
     * @param os Any OutputStream.
     */
    public void writeRLEGIF(final OutputStream os) throws IOException, com.mirafen.CellException
    {
        if (os != null)
        {
            // Fails with code 67 if the palette could exceed 256 entries: true color mode, a fixed
            // or explicit list over 256, or an optimized size over 256 when neither standard nor
            // gray palette is set.
            if (isAllColorsMode() || (currentColors != null) && (currentColors.getSize() > 256) ||
                    (paletteColors != null) && (paletteColors.getSize() > 256) || !standardPalette &&
                    !grayScalePalette && (optimizedPaletteSize > 256))
            {
                throwSXException((short) 67);
            }
            final ImageData imageData = getImageData();
            if (imageData != null)
            {
                // The reused PixelsEncoder turns the indexed ImageData into the complete GIF
                // bytes.
                os.write(getPixels().encode(imageData));
            }
            else
            {
                throwGeneral();
            }
        }
        else
        {
            throwBadArgument();
        }
    }

    /**
     * Write the chart using an original native image and a format.
     * @param os Any OutputStream.
     * @param originalImage A native image.
     * @param format The image format.
     */
    public void writeImage(OutputStream os, Image originalImage, String format) throws IOException, com.mirafen.CellException, ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        // The given image replaces originalImage, and its pixels go through the same capture and
        // palette steps as a drawn chart before being written.
        this.originalImage = originalImage;
        // the written image takes the size of the given one, as encodePNG does
        imageWidth = originalImage.getWidth(null);
        imageHeight = originalImage.getHeight(null);
        capturePixels();
        writeImage(os, format);
    }

    /**
     * Writes an image using a standard image encoder.
     * @param os Any OutputStream.
     * @param imageWriter A class which is passed an image.
     */
    public void writeImage(OutputStream os, ImageCompressor imageWriter) throws IOException, com.mirafen.CellException
    {
        if (imageWriter != null)
        {
            // The compressor receives the image rebuilt from ImageData, so palette reduction has
            // already been applied, not the raw originalImage.
            Image image = getImage();
            if ((image == null) || !imageWriter.compress(os, image))
            {
                throwGeneral();
            }
        }
        else
        {
            throwBadArgument();
        }
    }

    /**
     * Set the color accuracy of indexed images that need a reduced palette. Values below 8
     * mask the color components down to as few as that many bits before similar colors are
     * merged; 8 keeps all bits. The higher the number the more accurate the results.
     * @param fidelity A level of color accuracy from 5 to 8.
     */
    public void setColorFidelity(int fidelity)
    {
        // The value is stored without a range check. Values of 8 or more make getImageData skip
        // masking and go straight to merging colors.
        colorFidelity = fidelity;
    }

    /**
     * Get the coordinates in the image map for the legend.
     */
    public Polygon getLegendCoordinates() throws com.mirafen.CellException
    {
        ensureImageMap();
        // Looks up the element of the legend type with the id "legend" and copies its point arrays
        // and count into an AWT Polygon.
        final PolygonCoords poly = imageMap.getCoordinates(ChartMapConstants.eLegendElement, "legend");
        return new Polygon(poly.xpoints, poly.ypoints, poly.npoints);
    }

    /**
     * Get the coordinates in the image map for one of the legend items.
     * @param legendItem A valid legend item.
     */
    public Polygon getLegendItemCoordinates(int legendItem) throws com.mirafen.CellException
    {
        ensureImageMap();
        final PolygonCoords poly = imageMap.getCoordinates(ChartMapConstants.eLegendItemElement, legendItem);
        return new Polygon(poly.xpoints, poly.ypoints, poly.npoints);
    }

    /**
     * Get the coordinates in the image map for the chart title.
     */
    public Polygon getTitleCoordinates() throws com.mirafen.CellException
    {
        ensureImageMap();
        final PolygonCoords poly = imageMap.getCoordinates(ChartMapConstants.eTitleElement, "title");
        return new Polygon(poly.xpoints, poly.ypoints, poly.npoints);
    }

    /**
     * Get the coordinates in the image map for the chart's plot area.
     */
    public Polygon getPlotCoordinates() throws com.mirafen.CellException
    {
        ensureImageMap();
        final PolygonCoords poly = imageMap.getCoordinates(ChartMapConstants.ePlotElement, "plot");
        return new Polygon(poly.xpoints, poly.ypoints, poly.npoints);
    }

    /**
     * Get the coordinates in the image map for an individual data point.
     * @param series The series the data point is from.
     * @param dataPoint The data point to get the coordinates from.
     */
    public Polygon getDataPointCoordinates(int series, int dataPoint) throws com.mirafen.CellException
    {
        ensureImageMap();
        // Finds the series element first, then the data point inside it, so the data point index
        // is counted within that series.
        final PolygonCoords poly = imageMap.getElement(ChartMapConstants.eSeriesElement, series).getCoordinates(ChartMapConstants.eDataPointElement, dataPoint);
        return new Polygon(poly.xpoints, poly.ypoints, poly.npoints);
    }

    /**
     * Get the coordinates in the image map for an individual series.
     * @param series The series to get the coordinates from.
     */
    public Polygon getSeriesCoordinates(int series) throws com.mirafen.CellException
    {
        ensureImageMap();
        final PolygonCoords poly = imageMap.getCoordinates(ChartMapConstants.eSeriesElement, series);
        return new Polygon(poly.xpoints, poly.ypoints, poly.npoints);
    }

    /**
     * Get the coordinates of any element (series, data point, axis, ...) on the
     * imagemap.
     * @param elementType The type of element to get the coordinates for.
     * @param elementId The name of the element.
     */
    public Polygon getImageMapCoordinates(ImageMapElement.EElementType elementType, String elementId) throws com.mirafen.CellException
    {
        ensureImageMap();
        // Any element type and id go straight to the map's lookup.
        final PolygonCoords poly = imageMap.getCoordinates(elementType, elementId);
        return new Polygon(poly.xpoints, poly.ypoints, poly.npoints);
    }

    /**
     * Get the coordinates of any element within another element in the imagemap.
     * @param elementType1 The type of the first element.
     * @param elementId1 The name of the first element.
     * @param elementType2 The type of the second element.
     * @param elementId2 The name of the second element.
     */
    public Polygon getImageMapCoordinates(ImageMapElement.EElementType elementType1, String elementId1, ImageMapElement.EElementType elementType2, String elementId2)
            throws com.mirafen.CellException
    {
        ensureImageMap();
        // The first element is looked up in the map and the second one inside it.
        final PolygonCoords poly = imageMap.getElement(elementType1, elementId1).getCoordinates(elementType2, elementId2);
        return new Polygon(poly.xpoints, poly.ypoints, poly.npoints);
    }

    /**
     * Get the element from the image map.
     * @param elementType The type of element to get.
     * @param elementId The name of the element.
     * @see #getImageMapElement(ImageMapElement.EElementType, String, ImageMapElement.EElementType, String)
     */
    public ImageMapElement getImageMapElement(ImageMapElement.EElementType elementType, String elementId) throws com.mirafen.CellException
    {
        ensureImageMap();
        // The returned element is the map's own object, so it shares state with the map.
        return imageMap.getElement(elementType, elementId);
    }

    /**
     * Get an element within another element in the imagemap.
     * @param elementType1 The type of the first element.
     * @param elementId1 The name of the first element.
     * @param elementType2 The type of the second element.
     * @param elementId2 The name of the second element.
     * @see #getImageMapElement(ImageMapElement.EElementType, String)
     */
    public ImageMapElement getImageMapElement(ImageMapElement.EElementType elementType1, String elementId1, ImageMapElement.EElementType elementType2, String elementId2) throws com.mirafen.CellException
    {
        ensureImageMap();
        // Nested lookup: the second type and id are searched inside the element found for the
        // first pair.
        return imageMap.getElement(elementType1, elementId1).getElement(elementType2, elementId2);
    }

    protected int twips2Device(int v)
    {
        // Converts twips (1440 per inch) to pixels at screenDpi, rounded to nearest: 1440 twips at
        // 96 dpi gives 96, and 100 twips give 6.67 + 0.5, which truncates to 7.
        return (int) (v * (screenDpi / 1440.0) + 0.5);
    }

    protected void encode(BaseControlAdapter peer, int width, int height) throws CellException
    {
        // Zero resolutions tell drawChart to take pixels per inch from the device context.
        drawChart(peer, width, height, 0, 0);
    }

    /**
     * A flag indicating whether the colors used by the chart should be counted
     * before it is drawn. If no more than 256 colors are found, a palette is created
     * from them. The default is true.
     * @param countColors A flag which indicates if color counting should
     * be performed.
     */
    public void setCountColors(boolean countColors)
    {
        this.countColors = countColors;
    }

    /**
     * Set the offset for the coordinates in the image map. The offset can be used to
     * translate the image map coordinates in any direction.
     * @param x The x location of the offset.
     * @param y The y location of the offset.
     */
    public void setImageMapOffset(int x, int y)
    {
        imageMapOffsetX = x;
        imageMapOffsetY = y;
    }

    private Color getFillColor()
    {
        // The fill color wins, then the background color, then white.
        return fillColor == null ? (backgroundColor == null ? Color.white : backgroundColor) : fillColor;
    }

    void drawChart(BaseControlAdapter peer, int width, int height, double xPixelRes, double yPixelRes) throws CellException
    {
        // Without a drawer there is nothing to paint, so drawing fails at once.
        if (imageDrawer == null)
        {
            throwGeneral();
        }
        DeviceContextBase dc;
        if (graphics == null)
        {
            // Each offscreen draw starts from no fixed palette, reinitializes the peer colors and
            // drops the peer palette cache, so settings from the previous draw do not leak in.
            currentColors = null;
            peer.initColors();
            palette = peer.getPalette();
            paletteCache = null;
            if (standardPalette)
            {
                currentColors = getStandardPalette();
            }
            else
            {
                if (paletteColors != null)
                {
                    currentColors = paletteColors;
                }
                else
                {
                    if (grayScalePalette)
                    {
                        currentColors = new ColorList(null, true, false, false);
                        // Entry i has equal red, green and blue components of i, giving 256 opaque
                        // grays from black to white.
                        for (int i = 0; i < 256; i++)
                        {
                            currentColors.add(0xFF000000 | (i << 16) | (i << 8) | i);
                        }
                        currentColors.shrink();
                    }
                    else
                    {
                        // A dry run through encodeDraw with text layout off collects the colors
                        // the chart would use. The result is used only if encodeDraw returns true.
                        final ColorCounter colorCounter = new ColorCounter(peer.getGroup());
                        colorCounter.setDoTextLayout(false);
                        if ((xPixelRes > 0) && (yPixelRes > 0))
                        {
                            colorCounter.setPixelRes(xPixelRes, yPixelRes);
                        }
                        colorCounter.setCountColors(peer.getView().getPalette());
                        if (imageDrawer.encodeDraw(colorCounter))
                        {
                            currentColors = colorCounter.getColors();
                            if (currentColors != null)
                            {
                                // More than 256 counted colors cannot become a byte palette, so
                                // the palette is built after capture instead.
                                if (currentColors.getSize() > 256)
                                {
                                    currentColors = null;
                                }
                                else
                                {
                                    // The fill color covers every pixel the chart leaves
                                    // unpainted, so it must be in the palette. If the list already
                                    // has 256 entries there is no room, and the list is dropped.
                                    final int fillRGB = getFillColor().getRGB();
                                    if (currentColors.find(fillRGB) < 0)
                                    {
                                        if (currentColors.getSize() >= 256)
                                        {
                                            currentColors = null;
                                        }
                                        else
                                        {
                                            currentColors.add(fillRGB);
                                        }
                                    }
                                    if (currentColors != null)
                                    {
                                        currentColors.shrink();
                                    }
                                }
                            }
                        }
                        // With counting off or antialiasing on, the counted colors only become
                        // protected colors in sortedColors, and the palette is built after
                        // capture.
                        if ((currentColors != null) && (!countColors || antiAlias))
                        {
                            sortedColors = currentColors;
                            sortedColors.setSorted(true);
                            currentColors = null;
                        }
                    }
                }
            }
            final ColorList colorTable = currentColors;
            if (currentColors != null)
            {
            }
            // Records the size that every ImageData built from this draw will use.
            imageWidth = width;
            imageHeight = height;
            int[] colorArray = currentColors != null ? currentColors.getArray() : null;
            final int bitDepth = maxBitDepth();
            int depthWidth = width;
            // Depths below 8 would widen the image to whole bytes per row; for example 4 bits and
            // width 5 give 3 bytes, so 6 pixels.
            if (bitDepth < 8)
            {
                depthWidth = getBytesPerRow(bitDepth, depthWidth) * (8 / bitDepth);
            }
            // The image gets the fixed palette when there is one; otherwise colorArray is null and
            // no color table is passed.
            originalImage = BaseControlAdapter.getJDKAdapter().createImage(bitDepth, colorArray, depthWidth, height);
            currentColors = colorTable;
            if (originalImage != null)
            {
                final Graphics g = originalImage.getGraphics();
                // The whole image is filled first so pixels the chart does not paint carry the
                // fill color.
                g.setColor(getFillColor());
                g.fillRect(0, 0, width, height);
                dc = peer.getDC(g);
                dc.setScaleBrushes(true);
                // Explicit resolutions are used only when both are positive. Otherwise the device
                // context supplies them, and they are stored for the EPS bounding box.
                if ((xPixelRes > 0) && (yPixelRes > 0))
                {
                    dc.setPixelRes(xPixelRes, yPixelRes);
                    resolutionX = DeviceContextBase.round(xPixelRes);
                    resolutionY = DeviceContextBase.round(yPixelRes);
                }
                else
                {
                    resolutionX = dc.getActualPixelsX();
                    resolutionY = dc.getActualPixelsY();
                }
                dc.setAntialiasing(antiAlias ? (short) 1 : (short) 0);
                // The image map is set up with its offset before the draw so regions are recorded
                // during this pass.
                checkImageMap(dc, imageMapOffsetX, imageMapOffsetY);
                // encodeDraw reports whether the device context pass drew the chart. When it
                // returns false, the fallback below runs.
                final boolean isVector = imageDrawer.encodeDraw(dc);
                peer.release(dc);
                // Pixels are read after the device context is released.
                capturePixels();
                g.dispose();
                // When the DeviceContextBase pass returns false, the chart is drawn again through plain
                // Graphics and the pixels are captured a second time.
                if (!isVector)
                {
                    final Graphics g2 = originalImage.getGraphics();
                    if (g2 instanceof Graphics2D)
                    {
                        final Graphics2D g2d = (Graphics2D) g2;
                        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antiAlias ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
                    }
                    imageDrawer.encodeDraw(g2);
                    capturePixels();
                    g2.dispose();
                }
            }
        }
        else
        {
            // Drawing into a caller's Graphics skips the fill, the palette choice, the image map
            // and pixel capture. Only the resolution and antialiasing settings apply.
            dc = peer.getDC(graphics);
            if ((xPixelRes > 0) && (yPixelRes > 0))
            {
                dc.setPixelRes(xPixelRes, yPixelRes);
                resolutionX = DeviceContextBase.round(xPixelRes);
                resolutionY = DeviceContextBase.round(yPixelRes);
            }
            else
            {
                resolutionX = dc.getActualPixelsX();
                resolutionY = dc.getActualPixelsY();
            }
            dc.setAntialiasing(antiAlias ? (short) 1 : (short) 0);
            final boolean isVector = imageDrawer.encodeDraw(dc);
            peer.release(dc);
            if (!isVector)
            {
                if (graphics instanceof Graphics2D)
                {
                    final Graphics2D g2d = (Graphics2D) graphics;
                    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antiAlias ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
                }
                imageDrawer.encodeDraw(graphics);
            }
        }
    }

    public void encode(BaseControlAdapter peer, int width, int height, double xPixelRes, double yPixelRes, String format, OutputStream os) throws CellException, ClassNotFoundException, IOException, InstantiationException, IllegalAccessException
    {
        // A null stream does nothing at all: no drawing and no image map.
        if (os != null)
        {
            // A fresh image map is always built for this draw, replacing any earlier one.
            setCreateImageMap(true);
            // Capture is on for this draw since the stream is known to be non-null here.
            captureEnabled = os != null;
            drawChart(peer, width, height, xPixelRes, yPixelRes);
            if (os != null)
            {
                writeImage(os, format);
            }
        }
    }

    protected void checkImageMap(DeviceContextBase dc, int minUsedX, int minUsedY)
    {
        // With a map present it is reset to the given offset and attached to the device context;
        // otherwise the context gets null and records nothing.
        if (isCreateImageMap())
        {
            imageMap.init(minUsedX, minUsedY);
            dc.setImageMap(imageMap);
        }
        else
        {
            dc.setImageMap(null);
        }
    }

    /**
     * Guard for the image map getters and setters, which throw through throwGeneral when no map
     * exists.
     */
    private void ensureImageMap() throws com.mirafen.CellException
    {
        if (!isCreateImageMap())
            throwGeneral();
    }

    /**
     * Always returns 8, so offscreen images are requested at 8 bits. writeDibData then uses
     * writeIndexedRows for 8-bit data and writePackedRows for 1- and 4-bit data.
     */
    private static int maxBitDepth()
    {
        return 8;
    }

    private ColorList getStandardPalette()
    {
        // Built once from standardPaletteTable and reused by every later draw.
        if (standardPaletteCache == null)
        {
            standardPaletteCache = new ColorList(standardPaletteTable, true, false, false);
            standardPaletteCache.shrink();
        }
        return standardPaletteCache;
    }

    private ColorList getPaletteColors()
    {
        // Built lazily from the peer palette. It stays null while drawChart has fetched no
        // palette, and isPaletteColor then treats no color as a palette color.
        if ((paletteCache == null) && (palette != null))
        {
            paletteCache = new ColorList(null, true, false, false);
            for (int i = 0; i < Palette.getNumColors(); i++)
            {
                paletteCache.add(0xFF000000 | palette.getRGB(i));
            }
            paletteCache.shrink();
        }
        return paletteCache;
    }

    private static int alpha(int c)
    {
        // The unsigned shift keeps the result in 0..255 even when alpha is set and the int is
        // negative.
        return (c >>> 24) & 0xFF;
    }

    private static int red(int c)
    {
        return ((c) >> 16) & 0xFF;
    }

    private static int green(int c)
    {
        return ((c) >> 8) & 0xFF;
    }

    private static int blue(int c)
    {
        return (c) & 0xFF;
    }

    /**
     * Sum of absolute red, green and blue differences, with alpha ignored. For example 0xFF0000
     * and 0xFE0102 are 1 + 1 + 2 = 4 apart.
     */
    private static int colorDistance(final int c1, final int c2)
    {
        return Math.abs(red(c1) - red(c2)) + Math.abs(green(c1) - green(c2)) + Math.abs(blue(c1) - blue(c2));
    }

    private static int findNearestIndex(final ColorList colorList, final int color)
    {
        // An exact match is returned directly; otherwise a linear scan keeps the first entry with
        // the smallest distance.
        int i = colorList.find(color);
        if (i >= 0)
        {
            return i;
        }
        int minDist = colorDistance(color, colorList.get(0));
        int minPos = 0;
        for (i = 1; i < colorList.getSize(); i++)
        {
            final int dist = colorDistance(color, colorList.get(i));
            if (dist < minDist)
            {
                minDist = dist;
                minPos = i;
            }
        }
        return minPos;
    }

    private static int findNearestNeighbor(final ColorList colorList, final int size, final int pos)
    {
        // Only the first size entries are searched and pos itself is skipped. On equal distances
        // the neighbor with the lower frequency wins.
        int minDist = Integer.MAX_VALUE;
        int minNeighbor = 0;
        int minNeighborFrequency = 0;
        final int color = colorList.get(pos);
        for (int i = 0; i < size; i++)
        {
            if (pos == i)
            {
                continue;
            }
            final int dist = colorDistance(color, colorList.get(i));
            if (dist < minDist || dist == minDist && minNeighborFrequency > colorList.getFrequency(i))
            {
                minDist = dist;
                minNeighbor = i;
                minNeighborFrequency = colorList.getFrequency(i);
            }
        }
        return minNeighbor;
    }

    private static int roundDivide(int v, int f)
    {
        // Integer division rounded to nearest, with halves rounded up, by working in tenths:
        // roundDivide(510, 3) = (1700 + 5) / 10 = 170, and roundDivide(5, 2) = (25 + 5) / 10 = 3.
        return (((v * 10) / f) + 5) / 10;
    }

    private void reduceColors(final ColorList colorList, int colorLimit)
    {
        // Reduces the list in place to at most colorLimit entries by repeatedly merging the
        // closest pair of free colors. Colors isFreeColor rejects are set aside and appended
        // unchanged at the end.
        if (colorLimit >= colorList.getSize())
        {
            return;
        }
        final ColorList fixedColors = new ColorList(null, false, true, false);
        // Scanning from the end means removePos never shifts an entry not yet visited. Each
        // protected color also lowers the limit for free colors: 300 colors with 20 protected and
        // a limit of 256 leave 236 free slots, so 44 merges.
        for (int i = colorList.getSize() - 1; i >= 0; i--)
        {
            if (!isFreeColor(colorList.get(i)))
            {
                fixedColors.add(colorList.get(i));
                colorList.removePos(i);
                colorLimit--;
            }
        }
        int colorCount = colorList.getSize();
        // The list is treated as unsorted while merging, because colors change in place, and
        // marked sorted again after the loop.
        colorList.setSorted(false);
        final int[] nearestNeighbors = new int[colorCount];
        final int[] nearestDistances = new int[colorCount];
        boolean swapDirection = true;
        while (colorCount > colorLimit)
        {
            // Every pass recomputes each color's nearest neighbor and distance, since the last
            // merge changed one color and removed another.
            for (int i = 0; i < colorCount; i++)
            {
                nearestNeighbors[i] = findNearestNeighbor(colorList, colorCount, i);
                nearestDistances[i] = colorDistance(colorList.get(i), colorList.get(nearestNeighbors[i]));
            }
            int closestPos;
            // The pass with the closest pair scans from the front and back alternately. A lower
            // frequency breaks ties in distance, and the scan direction decides among entries that
            // also tie on frequency.
            if (swapDirection)
            {
                int closestDist = nearestDistances[0];
                closestPos = 0;
                int closestFrequency = colorList.getFrequency(0);
                for (int i = 1; i < colorCount; i++)
                {
                    if (closestDist > nearestDistances[i] ||
                            closestDist == nearestDistances[i] && closestFrequency > colorList.getFrequency(i))
                    {
                        closestDist = nearestDistances[i];
                        closestPos = i;
                        closestFrequency = colorList.getFrequency(i);
                    }
                }
            }
            else
            {
                int closestDist = nearestDistances[colorCount - 1];
                closestPos = colorCount - 1;
                int closestFrequency = colorList.getFrequency(colorCount - 1);
                for (int i = colorCount - 2; i >= 0; i--)
                {
                    if (closestDist > nearestDistances[i] ||
                            closestDist == nearestDistances[i] && closestFrequency > colorList.getFrequency(i))
                    {
                        closestDist = nearestDistances[i];
                        closestPos = i;
                        closestFrequency = colorList.getFrequency(i);
                    }
                }
            }
            swapDirection = !swapDirection;
            // The merged color goes into the lower position and the higher one is removed, so no
            // index below the removed entry moves.
            final int pos1 = Math.min(closestPos, nearestNeighbors[closestPos]);
            final int pos2 = Math.max(closestPos, nearestNeighbors[closestPos]);
            final int color1 = colorList.get(pos1);
            final int color2 = colorList.get(pos2);
            int f1 = colorList.getFrequency(pos1);
            final int f2 = colorList.getFrequency(pos2);
            f1 += f2;
            // Each component, alpha included, becomes the average of both colors weighted by their
            // frequency. Red 200 with frequency 3 and red 100 with frequency 1 give
            // roundDivide(700, 4) = 175.
            colorList.put(pos1, roundDivide(alpha(color1) * colorList.getFrequency(pos1) + alpha(color2) * colorList.getFrequency(pos2), f1) << 24 | roundDivide(red(color1) * colorList.getFrequency(pos1) + red(color2) * colorList.getFrequency(pos2), f1) << 16 | roundDivide(green(color1) * colorList.getFrequency(pos1) + green(color2) * colorList.getFrequency(pos2), f1) << 8 | roundDivide(blue(color1) * colorList.getFrequency(pos1) + blue(color2) * colorList.getFrequency(pos2), f1));
            colorList.setFrequency(pos1, f1);
            colorList.removePos(pos2);
            colorCount--;
        }
        colorList.setSorted(true);
        // The protected colors set aside earlier are appended after the merged ones.
        for (int i = 0; i < fixedColors.getSize(); i++)
        {
            colorList.add(fixedColors.get(i));
        }
        colorList.shrink();
    }

    private ImageData buildImageData(ColorList colorPalette, byte[] image)
    {
        // paletteArray is replaced here, so every later BMP, EPS or pixel lookup uses this
        // palette.
        paletteArray = colorPalette.getArray();
        final byte[] red = new byte[paletteArray.length];
        final byte[] green = new byte[paletteArray.length];
        final byte[] blue = new byte[paletteArray.length];
        int trans = -1;
        for (int i = 0; i < paletteArray.length; i++)
        {
            final int c = paletteArray[i];
            byte b;
            b = (byte) red(c);
            red[i] = b;
            b = (byte) green(c);
            green[i] = b;
            b = (byte) blue(c);
            blue[i] = b;
            // The transparent index is the first palette entry whose RGB equals the background
            // color; alpha is ignored and later matches are skipped.
            if (backgroundColor != null && trans == -1 && backgroundColor.getRed() == red(c) &&
                    backgroundColor.getGreen() == green(c) && backgroundColor.getBlue() == blue(c))
            {
                trans = i;
            }
        }
        // Bits per pixel follow the palette size: up to 2 entries give 1, up to 4 give 2, up to 16
        // give 4, and more give 8. For example 10 entries give 4.
        int bitsPerPixel = 1;
        if (paletteArray.length > 16)
        {
            bitsPerPixel = 8;
        }
        else if (paletteArray.length > 4)
        {
            bitsPerPixel = 4;
        }
        else if (paletteArray.length > 2)
        {
            bitsPerPixel = 2;
        }
        if (trans != -1)
        {
            return new ImageData(imageWidth, imageHeight, bitsPerPixel, red, green, blue, trans, image);
        }
        return new ImageData(imageWidth, imageHeight, bitsPerPixel, red, green, blue, null, image);
    }

    private ImageData buildIndexedImage(final ColorList colorPalette, int[] pixels)
    {
        // Each pixel becomes the index of its nearest palette color. The byte cast only keeps its
        // meaning for palettes of at most 256 entries.
        final byte[] byteImage = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++)
        {
            final int pos = findNearestIndex(colorPalette, pixels[i]);
            byteImage[i] = (byte) pos;
        }
        return buildImageData(colorPalette, byteImage);
    }

    private ImageData buildDirectImage(int[] image)
    {
        // A null palette makes getBitDepth and getPsBitDepth choose 24-bit output for this image.
        paletteArray = null;
        if (backgroundColor != null)
        {
            // With a background color set, its RGB is passed to the ImageData constructor;
            // otherwise the flag form is used.
            return new ImageData(imageWidth, imageHeight, backgroundColor.getRGB(), image);
        }
        return new ImageData(imageWidth, imageHeight, false, image);
    }

    private ImageData getImageData()
    {
        // The ImageData is rebuilt when new pixels were captured or no cache exists; otherwise the
        // cached one is returned.
        if (pixelBytes != null || pixelData != null || imageData == null)
        {
            if (destroyImage)
            {
                originalImage = null;
            }
            imageData = null;
            final byte[] tempPixelBytes = pixelBytes;
            final int[] tempPixelData = pixelData;
            if (tempPixelBytes != null || tempPixelData != null)
            {
                // The captured buffers are cleared so later calls return the same cached ImageData
                // until the next capture.
                pixelBytes = null;
                pixelData = null;
                if (currentColors != null)
                {
                    // Byte pixels are already indices into the fixed palette, valid because the
                    // offscreen image was created with currentColors' array in the same order. Int
                    // pixels are mapped to their nearest entry.
                    imageData = (tempPixelBytes != null ? buildImageData(currentColors, tempPixelBytes) : buildIndexedImage(currentColors, tempPixelData));
                }
                else
                {
                    if (allColors)
                    {
                        imageData = buildDirectImage(tempPixelData);
                    }
                    else
                    {
                        // Counts exact colors and assigns indices, stopping once the count exceeds
                        // the limit. With a limit of 256, the loop stops at the pixel after the
                        // one that added the 257th color.
                        final Pixels pixels = new Pixels();
                        final byte[] arrayTrue = new byte[tempPixelData.length];
                        int i = 0;
                        while (i < tempPixelData.length)
                        {
                            if (pixels.paletteList.getSize() > optimizedPaletteSize)
                            {
                                break;
                            }
                            final int pos = pixels.colorIndex(tempPixelData[i]);
                            arrayTrue[i] = (byte) pos;
                            i++;
                        }

                        // All colors fit, so the counted list is the palette and arrayTrue already
                        // holds the indices.
                        if (pixels.paletteList.getSize() <= optimizedPaletteSize)
                        {
                            final ColorList colorTable = pixels.getPaletteList();
                            return imageData = buildImageData(colorTable, arrayTrue);
                        }
                        if (colorFidelity < 8)
                        {
                            // Too many colors: free colors are masked to fewer bits first, then
                            // merged if still needed.
                            imageData = buildReducedImageData(tempPixelData);
                        }
                        else
                        {
                            final ColorList colorTable = pixels.getPaletteList();
                            colorTable.setSorted(true);
                            // The uncounted rest of the pixels is added to the counted list before
                            // merging, so the reduced palette reflects every pixel.
                            while (i < tempPixelData.length)
                            {
                                colorTable.add(tempPixelData[i++]);
                            }
                            reduceColors(colorTable, optimizedPaletteSize);
                            imageData = buildIndexedImage(colorTable, tempPixelData);
                        }
                    }
                }
            }
        }
        return imageData;
    }

    /**
     * Clear all palette settings.
     */
    private void resetPaletteSettings()
    {
        // Leaves no palette mode active and the optimized size at -1. Every public palette setter
        // calls this first, then turns on its own mode.
        allColors = false;
        standardPalette = false;
        optimizedPaletteSize = -1;
        paletteColors = null;
        grayScalePalette = false;
    }

    private static Object createEncoderOrNull(final String s)
    {
        // Any failure to find or instantiate a class for the name yields null, which makes
        // writeImage use its built-in writer.
        try
        {
            final Class<?> cl = getMapperClass(s);
            if (cl == null)
            {
                return null;
            }
            return cl.newInstance();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static void writeByte(OutputStream os, int v) throws IOException
    {
        // Only the low 8 bits of v are written.
        os.write((byte) v);
    }

    private static void writeShort(OutputStream os, int v) throws IOException
    {
        // Little-endian 16-bit value: 1 is written as 01 00.
        os.write((byte) v);
        os.write((byte) (v >> 8));
    }

    private static void writeInt(OutputStream os, int v) throws IOException
    {
        // Little-endian 32-bit value: 40 is written as 28 00 00 00.
        os.write((byte) v);
        os.write((byte) (v >> 8));
        os.write((byte) (v >> 16));
        os.write((byte) (v >>> 24));
    }

    private boolean isStandard16Color(final int color)
    {
        // With keeping turned off, no color counts as standard; otherwise the table is loaded once
        // and searched.
        if (!standard16Colors)
        {
            return false;
        }
        if (standard16Cache == null)
        {
            standard16Cache = new ColorList(standard16ColorTable, true, false, false);
            standard16Cache.shrink();
        }
        return standard16Cache.find(color) >= 0;
    }

    private boolean isPaletteColor(final int color)
    {
        final ColorList colorList = getPaletteColors();
        return colorList != null && colorList.find(color) >= 0;
    }

    private boolean isFillColor(final int color)
    {
        // Compares the full ARGB value, so the background color only matches pixels with the same
        // alpha.
        return backgroundColor != null && backgroundColor.getRGB() == color;
    }

    private boolean isSortedColor(final int color)
    {
        return sortedColors != null && sortedColors.find(color) >= 0;
    }

    private boolean isFreeColor(final int color)
    {
        // Only free colors may be masked or merged. The background, the standard 16 colors (when
        // kept), the peer palette and any sortedColors stay exact.
        return !isFillColor(color) && !isStandard16Color(color) && !isPaletteColor(color) && !isSortedColor(color);
    }

    private ColorList quantizeColors(final int[] pixels, final int colorBits)
    {
        // Masks the low bits of every free color in place, so the caller's pixel array is changed,
        // and collects the resulting colors in a new list.
        final ColorList colorTable = new ColorList(null, true, false, true);
        // Shifting right and then left clears the low 8 - colorBits bits: for 6 bits, 255 >> 2 <<
        // 2 = 252, so the mask is 0xFFFCFCFC.
        final int x = 255 >> 8 - colorBits << 8 - colorBits;
        final int curMinMask = 0xFF000000 | (x << 16) | (x << 8) | x;
        for (int i = 0; i < pixels.length; i++)
        {
            int color = pixels[i];
            if (isFreeColor(color))
            {
                color &= curMinMask;
                pixels[i] = color;
            }
            colorTable.add(color);
        }
        return colorTable;
    }

    private ImageData buildReducedImageData(final int[] pixels)
    {
        ColorList colorTable = null;
        // Tries 7 bits first and then one bit fewer each time, down to colorFidelity. Since the
        // pixels are masked in place, each pass builds on the last; fidelity 6 tries 7 bits, then
        // 6.
        for (int colorBits = 7; colorBits >= colorFidelity; colorBits--)
        {
            colorTable = quantizeColors(pixels, colorBits);
            if (colorTable.getSize() <= optimizedPaletteSize)
            {
                return buildIndexedImage(colorTable, pixels);
            }
        }
        // Still too many colors at the lowest allowed depth, so the last table is merged down to
        // the limit.
        reduceColors(colorTable, optimizedPaletteSize);
        return buildIndexedImage(colorTable, pixels);
    }

    /**
     * Set the chart that draws the image.
     * @param imageDrawer The chart to draw.
     */
    public void setImageDrawer(JChart imageDrawer)
    {
        this.imageDrawer = imageDrawer;
    }

    private static int getBytesPerRow(final int bitDepth, final int row)
    {
        // Bytes needed for one row of pixels, rounded up: 5 pixels at 4 bits need 3 bytes, and at
        // 8 bits or more the byte count equals the pixel count.
        if (bitDepth >= 8)
        {
            return row;
        }
        final int pixelsPerByte = 8 / bitDepth;
        int w = row / pixelsPerByte;
        if ((row % pixelsPerByte) != 0)
        {
            w++;
        }
        return w;
    }

    private int getRowPadding(final int bitDepth, final int row)
    {
        // BMP rows end on a 4-byte boundary: 3 bytes of data need 1 padding byte, and 8 bytes need
        // none.
        int padding = getBytesPerRow(bitDepth, row) % 4;
        if (padding != 0)
        {
            padding = 4 - padding;
        }
        return padding;
    }

    private void writeIndexedRows(OutputStream os, ImageData imageData, int bitDepth) throws IOException
    {
        final int bytesPerRow = getBytesPerRow(bitDepth, imageData.m_nWidth);
        final int padding = getRowPadding(bitDepth, imageData.m_nWidth);
        // Rows are written bottom-up, as BMP expects for a positive height.
        for (int y = imageData.m_nHeight - 1; y >= 0; y--)
        {
            final int pos = y * bytesPerRow;
            os.write(imageData.m_bImage, pos, bytesPerRow);
            if (padding > 0)
            {
                for (int i = 0; i < padding; i++)
                {
                    writeByte(os, 0);
                }
            }
        }
    }

    /**
     * Packs one index byte per pixel into bitDepth-bit fields from the high bit down. At 4 bits,
     * the first pixel is shifted left by 4 and the second by 0, and the byte is written after
     * every second pixel.
     */
    private void writePackedRows(OutputStream os, ImageData imageData, int bitDepth) throws IOException
    {
        final int padding = getRowPadding(bitDepth, imageData.m_nWidth);
        final int initialShift = 8 - bitDepth;
        for (int y = imageData.m_nHeight - 1; y >= 0; y--)
        {
            int arrayPos = y * imageData.m_nWidth;
            int shift = initialShift;
            int pix = 0;
            for (int x = 0; x < imageData.m_nWidth; x++)
            {
                pix |= (imageData.m_bImage[arrayPos++] & 0xFF) << shift;
                if (shift == 0)
                {
                    writeByte(os, pix);
                    shift = initialShift;
                    pix = 0;
                }
                else
                {
                    shift -= bitDepth;
                }
            }
            // A partly filled last byte is still written, with its unused low bits left at zero.
            if (shift != initialShift)
            {
                writeByte(os, pix);
            }
            if (padding > 0)
            {
                for (int i = 0; i < padding; i++)
                {
                    writeByte(os, 0);
                }
            }
        }
    }

    private void writeTrueColorRows(OutputStream os, final ImageData imageData) throws IOException
    {
        // Each pixel takes 3 bytes, so width 5 gives 15 bytes and 1 padding byte.
        int padding = (imageData.m_nWidth * 3) % 4;
        if (padding != 0)
        {
            padding = 4 - padding;
        }
        for (int y = imageData.m_nHeight - 1; y >= 0; y--)
        {
            int arrayPos = y * imageData.m_nWidth;
            for (int x = 0; x < imageData.m_nWidth; x++)
            {
                final int rgb = getPixelValue(imageData, arrayPos++);
                // BMP stores each pixel as blue, green, red.
                writeByte(os, blue(rgb));
                writeByte(os, green(rgb));
                writeByte(os, red(rgb));
            }
            if (padding > 0)
            {
                for (int i = 0; i < padding; i++)
                {
                    writeByte(os, 0);
                }
            }
        }
    }

    private void writeDibData(OutputStream os, final ImageData imageData) throws IOException
    {
        final int bitDepth = getBitDepth(imageData);
        // RLE applies only to indexed depths, through the RLE8 path.
        if (bitDepth <= 8 && rle)
        {
            writeRleBitmap(os, imageData);
        }
        else
        {
            // Info header: size 40, width, positive height for bottom-up rows, 1 plane, bit count,
            // compression 0 and image size 0 for uncompressed data, then 2835 pixels per metre on
            // both axes.
            writeInt(os, 40);
            writeInt(os, imageData.m_nWidth);
            writeInt(os, imageData.m_nHeight);
            writeShort(os, 1);
            writeShort(os, bitDepth);
            writeInt(os, 0);
            writeInt(os, 0);
            writeInt(os, 2835);
            writeInt(os, 2835);
            if (bitDepth <= 8)
            {
                // Colors used and colors important both equal the palette length, followed by one
                // blue, green, red, zero quad per entry.
                writeInt(os, paletteArray.length);
                writeInt(os, paletteArray.length);
                for (int i = 0; i < paletteArray.length; i++)
                {
                    writeByte(os, blue(paletteArray[i]));
                    writeByte(os, green(paletteArray[i]));
                    writeByte(os, red(paletteArray[i]));
                    writeByte(os, 0);
                }
                if (maxBitDepth() == bitDepth)
                {
                    writeIndexedRows(os, imageData, bitDepth);
                }
                else
                {
                    writePackedRows(os, imageData, bitDepth);
                }
            }
            else
            {
                // True color has no palette, so both color counts are zero.
                writeInt(os, 0);
                writeInt(os, 0);
                writeTrueColorRows(os, imageData);
            }
        }
    }

    private void writeRleBitmap(OutputStream os, final ImageData imageData) throws IOException
    {
        // The rows are encoded first so the compressed size can go into the header.
        final ByteArrayOutputStream baos = buildRleData(imageData);
        writeInt(os, 40);
        writeInt(os, imageData.m_nWidth);
        writeInt(os, imageData.m_nHeight);
        writeShort(os, 1);
        // Always declares 8 bits with compression 1, the RLE8 form, regardless of palette size.
        writeShort(os, 8);
        writeInt(os, 1);
        writeInt(os, baos.size());
        writeInt(os, 2835);
        writeInt(os, 2835);
        writeInt(os, paletteArray.length);
        writeInt(os, paletteArray.length);
        for (int i = 0; i < paletteArray.length; i++)
        {
            writeByte(os, blue(paletteArray[i]));
            writeByte(os, green(paletteArray[i]));
            writeByte(os, red(paletteArray[i]));
            writeByte(os, 0);
        }
        os.write(baos.toByteArray(), 0, baos.size());
    }

    private ByteArrayOutputStream buildRleData(final ImageData imageData) throws IOException
    {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
        // Rows are encoded bottom-up, like the uncompressed rows.
        for (int y = imageData.m_nHeight - 1; y >= 0; y--)
        {
            final int arrayPos = y * imageData.m_nWidth;
            writeRleRow(baos, imageData.m_bImage, arrayPos, imageData.m_nWidth);
        }
        // The 0, 1 pair marks the end of the bitmap.
        writeByte(baos, 0);
        writeByte(baos, 1);
        return baos;
    }

    private void writeRleRow(ByteArrayOutputStream os, final byte[] image, int arrayPos, int width) throws IOException
    {
        // Every row except the one starting at index 0 ends with the 0, 0 end-of-line pair. That
        // row is encoded last, so the end-of-bitmap pair follows it instead.
        final boolean midImage = arrayPos != 0;
        final int rowEnd = arrayPos + width - 1;
        do
        {
            final int repeatCount = countRepeat(image, arrayPos, rowEnd);
            // Runs are written as count and value pairs with at most 255 per pair, so a run of 300
            // becomes 255 and then 45.
            if (repeatCount > 1)
            {
                int count = repeatCount;
                final byte b = image[arrayPos];
                while (count > 255)
                {
                    writeByte(os, 255);
                    writeByte(os, b);
                    arrayPos += 255;
                    count -= 255;
                }
                if (count > 0)
                {
                    writeByte(os, count);
                    writeByte(os, b);
                    arrayPos += count;
                }
            }
            else
            {
                int distinctCount = countDistinct(image, arrayPos, rowEnd);
                // Absolute mode needs at least 3 bytes because a second byte of 0, 1 or 2 is an
                // escape. So one or two distinct bytes are written as runs of length 1.
                if (distinctCount <= 2)
                {
                    for (int i = 0; i < distinctCount; i++)
                    {
                        writeByte(os, 1);
                        writeByte(os, image[arrayPos++]);
                    }
                }
                else
                {
                    // Long literal stretches go out in blocks of 255, each followed by a pad byte
                    // because 255 is odd.
                    while (distinctCount > 255)
                    {
                        writeByte(os, 0);
                        writeByte(os, 255);
                        os.write(image, arrayPos, 255);
                        writeByte(os, 0);
                        arrayPos += 255;
                        distinctCount -= 255;
                    }
                    // A remainder of 1 or 2 bytes again cannot use absolute mode.
                    if (distinctCount > 0 && distinctCount <= 2)
                    {
                        for (int i = 0; i < distinctCount; i++)
                        {
                            writeByte(os, 1);
                            writeByte(os, image[arrayPos++]);
                        }
                    }
                    else if (distinctCount > 0)
                    {
                        writeByte(os, 0);
                        writeByte(os, distinctCount);
                        os.write(image, arrayPos, distinctCount);
                        // Absolute data must end on a 16-bit boundary, so an odd count gets a zero
                        // pad byte.
                        if ((distinctCount % 2) != 0)
                        {
                            writeByte(os, 0);
                        }
                        arrayPos += distinctCount;
                    }
                }
            }
        }
        while (arrayPos <= rowEnd);
        if (midImage)
        {
            writeByte(os, 0);
            writeByte(os, 0);
        }
    }

    private static int countRepeat(final byte[] image, int pos, final int rowEnd)
    {
        // Counts equal bytes from pos through rowEnd inclusive: for 7 7 7 2 the result is 3.
        int repeatCount = 1;
        final byte b = image[pos++];
        while (pos <= rowEnd && b == image[pos++])
        {
            repeatCount++;
        }
        return repeatCount;
    }

    private static int countDistinct(final byte[] image, int pos, final int rowEnd)
    {
        // Counts bytes up to the start of the next repeat: 1 2 3 3 gives 2, leaving the 3s for a
        // run, and 1 2 3 with no repeat gives 3.
        int distinctCount = 0;
        byte prev = image[pos];
        while (pos < rowEnd)
        {
            final byte b = prev;
            prev = image[++pos];
            if (b == prev)
            {
                return distinctCount;
            }
            distinctCount++;
        }
        return distinctCount + 1;
    }

    private int getBitDepth(final ImageData imageData)
    {
        // Direct pixels, a missing palette or true color mode give 24 bits. Otherwise packing
        // allows 1 bit for up to 2 entries and 4 bits for up to 16, and anything else uses 8.
        if ((imageData.m_iImage != null && imageData.m_bImage == null) || paletteArray == null || allColors)
        {
            return 24;
        }
        if (packBits)
        {
            if (paletteArray.length <= 2)
            {
                return 1;
            }
            if (paletteArray.length <= 16)
            {
                return 4;
            }
        }
        return 8;
    }

    private int getPixelValue(final ImageData imageData, int i)
    {
        // Returns the ARGB value directly for true color data, or looks up the palette entry for
        // the index byte.
        return imageData.m_iImage != null ? imageData.m_iImage[i] : paletteArray[imageData.m_bImage[i] & 0xFF];
    }

    private void writeHexByte(OutputStream os, int v) throws IOException
    {
        // Writes the high nibble then the low nibble as hex: 171 gives "AB". v must be 0 to 255.
        os.write(hexDigits[v >> 4]);
        os.write(hexDigits[v % 16]);
    }

    private int getPsBitDepth()
    {
        // Like getBitDepth but also allows 2 bits for up to 4 entries. A palette over 256 entries,
        // or none at all, gives 24.
        if (paletteArray != null)
        {
            if (packBits)
            {
                if (paletteArray.length <= 2)
                {
                    return 1;
                }
                if (paletteArray.length <= 4)
                {
                    return 2;
                }
                if (paletteArray.length <= 16)
                {
                    return 4;
                }
            }
            if (paletteArray.length <= 256)
            {
                return 8;
            }
        }
        return 24;
    }

    private static int quantizeColor(final int color, final int bits)
    {
        // Scales the packed 24-bit RGB value as one number onto 0 to 2^bits - 1, rounded: 0xFFFFFF
        // at 8 bits gives 255, and 0x808080 gives 128.
        return (int) ((double) ((1 << bits) - 1) * (color & 0xFFFFFF) / 16777215.0 + 0.5);
    }

    private static String formatDouble(final double d)
    {
        // The last comma, if any, becomes a point so the number reads as a PostScript real.
        String s = Double.toString(d);
        final int pos = s.lastIndexOf(',');
        if (pos >= 0)
        {
            s = s.substring(0, pos) + "." + s.substring(pos + 1);
        }
        return s;
    }

    private void writeEpsHeader(OutputStream os, final ImageData imageData, String title) throws IOException
    {
        writeString(os, title);
        // Image size in points: 300 pixels at 96 pixels per inch give 300 * 72 / 96 = 225.
        final double xSize = imageData.m_nWidth * 72.0 / resolutionX;
        final double ySize = imageData.m_nHeight * 72.0 / resolutionY;
        writeString(os, "%%BoundingBox: 0 0 " + (int) (xSize + 0.5) + " " + (int) (ySize + 0.5) + "\n");
        writeString(os, "gsave\n");
        // The image is drawn into the unit square, so scaling it to the point size makes the image
        // fill the bounding box.
        writeString(os, formatDouble(xSize) + " " + formatDouble(ySize) + " scale\n");
        writeClipRegions(os, imageData);
    }

    private void writeEpsImage(OutputStream os, final ImageData imageData) throws IOException
    {
        writeEpsHeader(os, imageData, "%!PS-Adobe-1.0 EPSF-1.2\n");
        writeString(os, "/picstr " + imageData.m_nWidth + " string def\n");
        final int bitDepth = getPsBitDepth();
        // The matrix maps the unit square to width by height with rows flipped, so image row 0 is
        // drawn at the top.
        writeString(os, imageData.m_nWidth + " " + imageData.m_nHeight + " " + (bitDepth <= 8 ? bitDepth : 8) + " [" + imageData.m_nWidth + " 0 0 -" + imageData.m_nHeight + " 0 " + imageData.m_nHeight + "]\n");
        writeString(os, "{currentfile picstr readhexstring pop}\n");
        writeString(os, "image\n");
        // True color data is written as one hex byte per pixel, the packed RGB value scaled by
        // quantizeColor, which matches the 8 bits per sample declared above.
        if (bitDepth == 24)
        {
            for (int y = 0; y < imageData.m_nHeight; y++)
            {
                int arrayPos = y * imageData.m_nWidth;
                for (int x = 0; x < imageData.m_nWidth; x++)
                {
                    final int color = imageData.m_iImage[arrayPos++];
                    writeHexByte(os, quantizeColor(color, 8));
                }
                os.write('\n');
            }
        }
        else
        {
            // Maps each palette index to its scaled value with bitDepth bits, so each pixel costs
            // a single table lookup.
            final int[] outputTable = new int[paletteArray.length];
            for (int i = 0; i < outputTable.length; i++)
            {
                outputTable[i] = quantizeColor(paletteArray[i], bitDepth);
            }
            if (bitDepth == 8)
            {
                for (int y = 0; y < imageData.m_nHeight; y++)
                {
                    int arrayPos = y * imageData.m_nWidth;
                    for (int x = 0; x < imageData.m_nWidth; x++)
                    {
                        final int imagePos = imageData.m_bImage[arrayPos++] & 0xFF;
                        writeHexByte(os, outputTable[imagePos]);
                    }
                    os.write('\n');
                }
            }
            else
            {
                // Packs the scaled values from the high bit down, writes each full byte as hex,
                // then any partly filled last byte.
                final int initialShift = 8 - bitDepth;
                for (int y = 0; y < imageData.m_nHeight; y++)
                {
                    int arrayPos = y * imageData.m_nWidth;
                    int pix = 0;
                    int shift = initialShift;
                    for (int x = 0; x < imageData.m_nWidth; x++)
                    {
                        pix |= outputTable[imageData.m_bImage[arrayPos++] & 0xFF] << shift;
                        if (shift == 0)
                        {
                            writeHexByte(os, pix);
                            shift = initialShift;
                            pix = 0;
                        }
                        else
                        {
                            shift -= bitDepth;
                        }
                    }
                    if (shift != initialShift)
                    {
                        writeHexByte(os, pix);
                    }
                    os.write('\n');
                }
            }
        }
        // Matches the gsave written by writeEpsHeader, so the scale and any clip path end here.
        writeString(os, "grestore\n");
    }

    /**
     * Collects bytes into groups of four and writes each full group as ASCII85.
     */
    private void addAscii85Byte(OutputStream os, byte b) throws IOException
    {
        // The byte is taken unsigned and placed at the next free big-endian position. The fourth
        // byte completes the group and writes it.
        final long v = b & 0xFF;
        switch (base85Index)
        {
            case 0:
                base85Accumulator = v << 24;
                base85Index = 1;
                break;
            case 1:
                base85Accumulator |= v << 16;
                base85Index = 2;
                break;
            case 2:
                base85Accumulator |= v << 8;
                base85Index = 3;
                break;
            case 3:
                base85Accumulator |= v;
                writeAscii85Group(os, base85Accumulator);
                base85Index = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Writes any pending ASCII85 bytes followed by the ASCII85 end marker.
     * @param os Any OutputStream.
     */
    public void finishAscii85(OutputStream os) throws IOException
    {
        // A partial group of n bytes is written as its first n + 1 characters.
        if (base85Index > 0)
        {
            // 52200625 is 85^4. Missing bytes are zero in the accumulator, so the leading
            // characters are exact: one pending byte 0x41 gives "5l".
            long value = base85Accumulator;
            long div = 52200625L;
            for (int i = 0; i <= base85Index; i++)
            {
                writeAscii85Char(os, (int) (value / div + 33L));
                value = value % div;
                div = div / 85L;
            }
            base85Index = 0;
        }
        writeAscii85Char(os, '~');
        writeAscii85Char(os, '>');
    }

    private void writeAscii85Group(OutputStream os, long value) throws IOException
    {
        // Splits the 32-bit group into five base-85 digits using the powers 85^4, 85^3 and 85^2,
        // each offset by 33, the '!' character.
        final int c1 = (int) (value / 52200625L + 33L);
        final long rest1 = value % 52200625L;
        final int c2 = (int) (rest1 / 614125L + 33L);
        final long rest2 = rest1 % 614125L;
        final int c3 = (int) (rest2 / 7225L + 33L);
        final long rest3 = rest2 % 7225L;
        final int c4 = (int) (rest3 / 85L + 33L);
        final int c5 = (int) (rest3 % 85L + 33L);
        // An all-zero group is written as the single character 'z'. base85Index is still 3 when
        // addAscii85Byte calls this, so only the zero test decides.
        if (base85Index >= 3 && c1 == 33 && c2 == 33 && c3 == 33 && c4 == 33 && c5 == 33)
        {
            writeAscii85Char(os, 'z');
        }
        else
        {
            writeAscii85Char(os, c1);
            writeAscii85Char(os, c2);
            writeAscii85Char(os, c3);
            writeAscii85Char(os, c4);
            writeAscii85Char(os, c5);
        }
    }

    /**
     * Writes one character, starting a new line after every 80 characters.
     */
    private void writeAscii85Char(OutputStream os, int c) throws IOException
    {
        // Inserts a newline before the 81st character of a line.
        if (lineCharCount >= 80)
        {
            lineCharCount = 0;
            writeByte(os, '\n');
        }
        lineCharCount++;
        writeByte(os, c);
    }

    /**
     * Writes bytes ASCII85 encoded, run length encoded first if RLE is on.
     */
    private void writeBytesAscii85(OutputStream os, byte[] bytes, int offset, int length) throws IOException
    {
        // Each call starts a separate ASCII85 stream and ends it with "~>". This matches the
        // PostScript procedures, which open a new filter for each string they read.
        base85Index = 0;
        base85Accumulator = 0L;
        final int end = offset + length - 1;
        if (rle)
        {
            do
            {
                int repeatCount = countRepeat(bytes, offset, end);
                if (repeatCount > 1)
                {
                    // Repeats become a length byte of 257 - n followed by the byte. Runs over 128
                    // use 129 for 128 copies, and a run of 5 uses 252.
                    final byte b = bytes[offset];
                    offset += repeatCount;
                    for (; repeatCount > 128; repeatCount -= 128)
                    {
                        addAscii85Byte(os, (byte) -127);
                        addAscii85Byte(os, b);
                    }
                    if (repeatCount > 0)
                    {
                        addAscii85Byte(os, (byte) (257 - repeatCount));
                        addAscii85Byte(os, b);
                    }
                }
                else
                {
                    int distinctCount;
                    for (distinctCount = countDistinct(bytes, offset, end); distinctCount > 128; distinctCount -= 128)
                    {
                        // A length byte of 127 means 128 literal bytes follow.
                        addAscii85Byte(os, (byte) 127);
                        for (int i = 0; i < 128; i++)
                        {
                            addAscii85Byte(os, bytes[offset++]);
                        }
                    }
                    if (distinctCount > 0)
                    {
                        // A literal block of n bytes has the length byte n - 1, so 3 distinct
                        // bytes are preceded by 2.
                        addAscii85Byte(os, (byte) (distinctCount - 1));
                        for (int i = 0; i < distinctCount; i++)
                        {
                            addAscii85Byte(os, bytes[offset++]);
                        }
                    }
                }
            }
            while (offset <= end);
            // 128 is the RunLengthDecode end-of-data marker.
            addAscii85Byte(os, (byte) -128);
        }
        else
        {
            for (int i = offset; i <= end; i++)
            {
                addAscii85Byte(os, bytes[i]);
            }
        }
        finishAscii85(os);
    }

    private static void writeString(OutputStream os, String s) throws IOException
    {
        // Each char is written as its low 8 bits, so only ASCII text comes out unchanged.
        final int length = s.length();
        for (int i = 0; i < length; i++)
        {
            os.write(s.charAt(i));
        }
    }

    private void writeEpsObject(OutputStream os, final ImageData imageData) throws IOException
    {
        // Starts a new line count so the first ASCII85 line wraps after 80 characters.
        lineCharCount = 0;
        writeEpsHeader(os, imageData, "%!PS-Adobe-2.0 EPSF-2.0\n");
        final int bitDepth = getPsBitDepth();
        if (bitDepth == 24)
        {
            // True color uses one string per component, each as wide as a row, filled by three
            // separate procedures.
            writeString(os, "/redstring " + imageData.m_nWidth + " string def\n");
            writeString(os, "/greenstring " + imageData.m_nWidth + " string def\n");
            writeString(os, "/bluestring " + imageData.m_nWidth + " string def\n");
            writeString(os, imageData.m_nWidth + " " + imageData.m_nHeight + " " + 8 + " [" + imageData.m_nWidth + " 0 0 -" + imageData.m_nHeight + " 0 " + imageData.m_nHeight + "]\n");
            writeString(os, "{currentfile /ASCII85Decode filter" + (rle ? " /RunLengthDecode filter" : "") + " redstring readstring pop}\n");
            writeString(os, "{currentfile /ASCII85Decode filter" + (rle ? " /RunLengthDecode filter" : "") + " greenstring readstring pop}\n");
            writeString(os, "{currentfile /ASCII85Decode filter" + (rle ? " /RunLengthDecode filter" : "") + " bluestring readstring pop}\n");
            // colorimage with multiple data sources and 3 components reads red, green and blue
            // from the three procedures in order.
            writeString(os, "true 3 colorimage\n");
            final byte[] red = new byte[imageData.m_nWidth];
            final byte[] green = new byte[imageData.m_nWidth];
            final byte[] blue = new byte[imageData.m_nWidth];
            int pos = 0;
            for (int y = 0; y < imageData.m_nHeight; y++)
            {
                for (int x = 0; x < imageData.m_nWidth; x++)
                {
                    final int color = imageData.m_iImage[pos++];
                    red[x] = (byte) red(color);
                    green[x] = (byte) green(color);
                    blue[x] = (byte) blue(color);
                }
                // Each row's three planes are encoded separately, in the order the procedures read
                // them.
                writeBytesAscii85(os, red, 0, red.length);
                writeBytesAscii85(os, green, 0, green.length);
                writeBytesAscii85(os, blue, 0, blue.length);
            }
        }
        else
        {
            // Indexed color space with 2^bitDepth entries. The hex table is padded with white: 10
            // colors at 4 bits give 16 entries, 6 of them white.
            writeString(os, "[/Indexed /DeviceRGB " + ((1 << bitDepth) - 1) + "\n <");
            for (int i = 0; i < (1 << bitDepth); i++)
            {
                if (i != 0)
                {
                    // Entries are separated by spaces, with a newline after every tenth.
                    os.write(i % 10 != 0 ? ' ' : '\n');
                }
                if (i >= paletteArray.length)
                {
                    writeHexByte(os, 255);
                    writeHexByte(os, 255);
                    writeHexByte(os, 255);
                }
                else
                {
                    final int c = paletteArray[i];
                    writeHexByte(os, red(c));
                    writeHexByte(os, green(c));
                    writeHexByte(os, blue(c));
                }
            }
            writeString(os, ">\n] setcolorspace\n<<\n");
            writeString(os, "/ImageType 1\n");
            writeString(os, "/Width " + imageData.m_nWidth + "\n");
            writeString(os, "/Height " + imageData.m_nHeight + "\n");
            writeString(os, "/BitsPerComponent " + bitDepth + "\n");
            writeString(os, "/MultipleDataSources false\n");
            // The Decode range passes sample values through unchanged as palette indices.
            writeString(os, "/Decode [0 " + ((1 << bitDepth) - 1) + "]\n");
            writeString(os, "/ImageMatrix [" + imageData.m_nWidth + " 0 0 -" + imageData.m_nHeight + " 0 " + imageData.m_nHeight + "]\n");
            writeString(os, "/DataSource currentfile /ASCII85Decode filter");
            if (rle)
            {
                writeString(os, " /RunLengthDecode filter");
            }
            writeString(os, "\n>>\nimage\n");
            if (bitDepth == 8)
            {
                writeBytesAscii85(os, imageData.m_bImage, 0, imageData.m_nWidth * imageData.m_nHeight);
            }
            else
            {
                // Indices are packed into whole bytes per row: width 5 at 2 bits gives 4 pixels
                // per byte and 2 bytes per row.
                final int pixelsPerByte = 8 / bitDepth;
                int outputLength = imageData.m_nWidth / pixelsPerByte;
                if (imageData.m_nWidth % pixelsPerByte != 0)
                {
                    outputLength++;
                }
                final byte[] outputPixels = new byte[outputLength * imageData.m_nHeight];
                int pos1 = 0;
                int pos2 = 0;
                for (int y = 0; y < imageData.m_nHeight; y++)
                {
                    int shift = 8 - bitDepth;
                    int pixels = 0;
                    for (int x = 0; x < imageData.m_nWidth; x++)
                    {
                        pixels |= (imageData.m_bImage[pos1++] & 0xff) << shift;
                        if (shift == 0)
                        {
                            outputPixels[pos2++] = (byte) pixels;
                            shift = 8 - bitDepth;
                            pixels = 0;
                        }
                        else
                        {
                            shift -= bitDepth;
                        }
                    }
                    if (shift != 8 - bitDepth)
                    {
                        outputPixels[pos2++] = (byte) pixels;
                    }
                }
                writeBytesAscii85(os, outputPixels, 0, outputPixels.length);
            }
        }
        writeString(os, "\ngrestore\n");
    }

    private void writeEpsPalette(OutputStream os, final ImageData imageData) throws IOException
    {
        // Produces exactly the output of writeEpsObject.
        writeEpsObject(os, imageData);
    }

    private PixelBytesEncoder getPixelBytes()
    {
        // The encoder is created on first use and reused for every later image.
        if (pixelBytesEncoder == null)
        {
            pixelBytesEncoder = new PixelBytesEncoder();
        }
        return pixelBytesEncoder;
    }

    private PixelsEncoder getPixels()
    {
        if (pixelsEncoder == null)
        {
            pixelsEncoder = new PixelsEncoder();
        }
        return pixelsEncoder;
    }

    /**
     * Turns on packing of pixels. Images with few colors are then written
     * with fewer bits per pixel.
     * @param packBits Turn packing on if true or off if false.
     */
    public void setPackBits(boolean packBits)
    {
        this.packBits = packBits;
    }

    /**
     * Turns RLE encoding on. This compresses indexed images.
     * @param rle Turn RLE on if true or off if false.
     */
    public void setRLE(boolean rle)
    {
        this.rle = rle;
    }

    private boolean hasBackgroundPixel(final ImageData imageData)
    {
        // Without a background color nothing is clipped, so writeClipRegions writes no path.
        if (backgroundColor == null)
        {
            return false;
        }
        final int arrayLength = imageData.m_nWidth * imageData.m_nHeight;
        int c = backgroundColor.getRGB() | 0xFF000000;
        if (imageData.m_iImage != null)
        {
            for (int i = 0; i < arrayLength; i++)
            {
                if (imageData.m_iImage[i] == c)
                {
                    return true;
                }
            }
        }
        else if (imageData.m_bImage != null)
        {
            // For indexed data the background must be in the palette; if it is not, no pixel can
            // match.
            int bc = getBackgroundIndex();
            if (bc < 0)
            {
                return false;
            }
            for (int i = 0; i < arrayLength; i++)
            {
                if ((imageData.m_bImage[i] & 0xFF) == bc)
                {
                    return true;
                }
            }
        }
        return false;
    }

    private int getBackgroundIndex()
    {
        if (backgroundColor == null)
        {
            return -1;
        }
        // Compares against the opaque background color, since palette entries built from captured
        // pixels are opaque; the first matching index wins.
        int c = backgroundColor.getRGB() | 0xFF000000;
        for (int i = 0; i < paletteArray.length; i++)
        {
            if (paletteArray[i] == c)
            {
                return i;
            }
        }
        return -1;
    }

    private static void addRegion(Array regions, int y, int x1, int x2)
    {
        // Searches newest first for a rectangle that ends at row y with the same span. Spans 2 to
        // 5 on rows 0 and 1 become a single rectangle from row 0 to row 2.
        for (int i = regions.getSize() - 1; i >= 0; i--)
        {
            final IntRect rect = (IntRect) regions.getObject(i);
            if (rect.bottom == y && rect.left == x1 && rect.right == x2)
            {
                // extend the region of the previous row by this row
                rect.bottom++;
                return;
            }
        }
        regions.add(new IntRect(x1, y, x2, y + 1));
    }

    private void writeClipRegions(OutputStream os, final ImageData imageData) throws IOException
    {
        // Only images that show the background somewhere get a clip path.
        if (!hasBackgroundPixel(imageData))
        {
            return;
        }
        int pos;
        // Builds rectangles covering every span of non-background pixels, merging equal spans on
        // consecutive rows, so the background is left unpainted.
        final Array regions = new Array(regionRectClass == null ? (regionRectClass = loadClass("com.mirafen.paint.IntRect")) : regionRectClass);
        pos = 0;
        if (imageData.m_iImage == null)
        {
            final int tp = getBackgroundIndex();
            for (int y = 0; y < imageData.m_nHeight; y++)
            {
                // inRun is true while on background pixels. A background pixel ends a
                // non-background span and records it from runStart to x, exclusive; a
                // non-background pixel starts a new span at x.
                boolean inRun = (imageData.m_bImage[pos++] & 0xFF) == tp;
                int runStart = 0;
                for (int x = 1; x < imageData.m_nWidth; x++)
                {
                    if ((imageData.m_bImage[pos++] & 0xFF) == tp)
                    {
                        if (!inRun)
                        {
                            addRegion(regions, y, runStart, x);
                            inRun = true;
                        }
                    }
                    else
                    {
                        if (inRun)
                        {
                            inRun = false;
                            runStart = x;
                        }
                    }
                }
                // A span still open at the row's end runs to the full width.
                if (!inRun)
                {
                    addRegion(regions, y, runStart, imageData.m_nWidth);
                }
            }
        }
        else
        {
            final int tp = backgroundColor.getRGB() | 0xFF000000;
            for (int y = 0; y < imageData.m_nHeight; y++)
            {
                boolean inRun = imageData.m_iImage[pos++] == tp;
                int runStart = 0;
                for (int x = 1; x < imageData.m_nWidth; x++)
                {
                    if (imageData.m_iImage[pos++] == tp)
                    {
                        if (!inRun)
                        {
                            addRegion(regions, y, runStart, x);
                            inRun = true;
                        }
                    }
                    else
                    {
                        if (inRun)
                        {
                            inRun = false;
                            runStart = x;
                        }
                    }
                }
                if (!inRun)
                {
                    addRegion(regions, y, runStart, imageData.m_nWidth);
                }
            }
        }
        // Rectangles are written in the unit square with rows flipped, so row 0 lies at the top,
        // as in the image matrix.
        writeString(os, "newpath\n");
        final int regionCount = regions.getSize();
        final double xf = 1.0 / imageData.m_nWidth;
        final double yf = 1.0 / imageData.m_nHeight;
        for (int i = 0; i < regionCount; i++)
        {
            final IntRect r = (IntRect) regions.getObject(i);
            final double left = r.left * xf;
            final double right = r.right * xf;
            final double bottom = (imageData.m_nHeight - r.top) * yf;
            final double top = (imageData.m_nHeight - r.bottom) * yf;
            writeString(os, left + " " + top + " moveto ");
            writeString(os, right + " " + top + " lineto ");
            writeString(os, right + " " + bottom + " lineto ");
            writeString(os, left + " " + bottom + " lineto ");
            writeString(os, left + " " + top + " lineto\n");
        }
        // Closing the path and clipping keeps later painting inside the union of the rectangles.
        writeString(os, "0 0 moveto\nclosepath\nclip\n");
    }

    private void writePdfImg(OutputStream os) throws IOException, com.mirafen.CellException
    {
        if (os == null)
        {
            throwBadArgument();
        }
        final ImageData imageData = getImageData();
        if (imageData == null)
        {
            throwGeneral();
        }
        // Writes only red, green and blue bytes per pixel, top row first, with no header, palette
        // or padding.
        int arrayPos = 0;
        for (int y = 0; y < imageData.m_nHeight; y++)
        {
            for (int x = 0; x < imageData.m_nWidth; x++)
            {
                final int c = getPixelValue(imageData, arrayPos++);
                writeByte(os, red(c));
                writeByte(os, green(c));
                writeByte(os, blue(c));
            }
        }
    }

    /**
     * Encode a given image as a PNG byte array. This can be used to turn any image into a PNG
     * image.
     * @param image The image to encode.
     * @return The encoded PNG as byte array.
     */
    public byte[] encodePNG(final Image image)
    {
        // imageWidth and imageHeight are overwritten here, and buildImageData or buildDirectImage
        // also changes paletteArray.
        final Image buf = BaseControlAdapter.getJDKAdapter().getImage(image);
        imageWidth = buf.getWidth(null);
        imageHeight = buf.getHeight(null);
        ImageData imageData;
        if (BaseControlAdapter.getJDKAdapter().isByteImage(buf))
        {
            // Byte images keep their own palette and index bytes unchanged.
            final ColorList colorPalette = BaseControlAdapter.getJDKAdapter().getImagePalette(buf);
            final byte[] byteImage = BaseControlAdapter.getJDKAdapter().getPixelBytes(buf);
            imageData = buildImageData(colorPalette, byteImage);
        }
        else
        {
            final int[] pixels = BaseControlAdapter.getJDKAdapter().getPixels(buf);
            final ColorList colorList = new ColorList(null, true, false, true);
            for (int i = 0; i < pixels.length; i++)
            {
                // Counting stops at the 257th distinct color, since that alone rules out a byte
                // palette.
                if (colorList.getSize() > 256)
                {
                    break;
                }
                colorList.add(pixels[i]);
            }
            if (colorList.getSize() > 256)
            {
                imageData = buildDirectImage(pixels);
            }
            else
            {
                imageData = buildIndexedImage(colorList, pixels);
            }
        }
        return getPixelBytes().encode(imageData);
    }

    /**
     * Replaces both buffers: byte indices when a palette was fixed and the adapter can supply
     * them, otherwise ARGB values.
     */
    private void capturePixels()
    {
        pixelBytes = null;
        pixelData = null;
        if (captureEnabled)
        {
            if (currentColors != null)
            {
                pixelBytes = (originalImage != null ? BaseControlAdapter.getJDKAdapter().getPixelBytes(originalImage) : null);
                if (pixelBytes == null)
                {
                    pixelData = (originalImage != null ? BaseControlAdapter.getJDKAdapter().getPixels(originalImage) : null);
                }
            }
            else
            {
                pixelData = (originalImage != null ? BaseControlAdapter.getJDKAdapter().getPixels(originalImage) : null);
            }
            if (pixelData != null)
            {
                for (int i = 0; i < pixelData.length; i++)
                {
                    // Alpha is forced to 255 so pixels compare equal to the opaque palette and
                    // fill colors.
                    pixelData[i] |= 0xFF000000;
                }
            }
        }
        if (destroyImage)
        {
            originalImage = null;
        }
    }

    /**
     * A flag which indicates that the original image that was generated when drawing
     * onto an offscreen device should be released once its pixels have been captured.
     * @param destroyGraphicsImage True if the image should be released.
     */
    public void setDestroyImage(boolean destroyGraphicsImage)
    {
        this.destroyImage = destroyGraphicsImage;
    }

    /**
     * Sets the color the image is filled with before the chart is drawn. If no fill
     * color is set, the background color or else white is used.
     * @param fillColor The fill color.
     */
    public void setFillColor(Color fillColor)
    {
        this.fillColor = fillColor;
    }

    static Class classOrNull(String s)
    {
        try
        {
            // Returns null instead of throwing when the class is missing.
            return Class.forName(s);
        }
        catch (ClassNotFoundException e)
        {
            return null;
        }
    }

    static Class loadClass(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch (ClassNotFoundException e)
        {
            // A missing class becomes a NoClassDefFoundError with the original exception as its
            // cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * Exact color counter used by getImageData: maps each ARGB value to its palette index and
     * counts frequencies for later merging.
     */
    private static class Pixels
    {
        private final ColorList paletteList = new ColorList(null, false, false, true);

        private final ItemTable itemTable = new ItemTable(sClass != null ? sClass : (sClass = classOrNull("com.mirafen.S")));

        /**
         * One probe is reused for every lookup, so checking a pixel allocates nothing when its
         * color is already known.
         */
        private final PixelItem probe = new PixelItem(-1, -1);

        private int colorIndex(final int color)
        {
            // Looks up the color. A known color only gains frequency; a new color is appended to
            // paletteList and recorded with its new index.
            probe.setValue(color);
            int i = itemTable.findItem(probe);
            if (i >= 0)
            {
                final PixelItem foundItem = (PixelItem) itemTable.getObjectFast(i);
                final int pos = foundItem.getValue();
                paletteList.increaseFrequency(pos);
                return pos;
            }
            i = paletteList.add(color);
            final PixelItem newItem = new PixelItem(color, i);
            itemTable.addItem(newItem);
            return i;
        }

        private ColorList getPaletteList()
        {
            return paletteList;
        }

        private static class PixelItem extends SortableItem
        {
            private int value;

            private final int index;

            /**
             * Compares instead of subtracting, since subtracting ARGB values can overflow:
             * 0x7FFFFFFF minus 0xFF000000 would wrap negative and misorder the pair.
             */
            public final int compare(ArrayValue obj, Comparator comparator)
            {
                final int otherValue = ((PixelItem) obj).value;
                return (value != otherValue) ? ((value >= otherValue) ? 1 : -1) : 0;
            }

            /**
             * Returns the palette index, not the color value set by setValue.
             */
            private int getValue()
            {
                return index;
            }

            private void setValue(int value)
            {
                this.value = value;
            }

            private PixelItem(int v, int position)
            {
                value = v;
                index = position;
            }
        }
    }
}
