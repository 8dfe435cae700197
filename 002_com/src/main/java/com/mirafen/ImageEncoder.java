/*
 * Paints a chart and turns it into encoded image bytes. render draws through the JChart drawer,
 * either straight onto a caller-supplied Graphics or into an in-memory AWT image whose pixels
 * updatePixels captures. getRaster later turns those captured pixels into a palette-indexed or
 * true-color RasterImage, which the write methods serialize as PNG, GIF, BMP/DIB, raw bytes, RGB
 * bytes or PostScript. The palette mode picked by the setters (standard, grayscale, explicit,
 * optimized or all colors) decides whether pixels are mapped to a fixed table or reduced by
 * frequency-weighted merging and bit quantization. Captured pixels, the cached raster,
 * paletteArray, width and height are shared state between these steps, and every writer starts by
 * calling getRaster.
 */
package com.mirafen;

import app.chart.ChartElementIds;

import imaging.PngEncoder;
import imaging.RasterImage;
import imaging.RleEncoder;

import app.sheet.ui.ChartRenderer;
import app.sheet.ui.RasterImageProducer;

import color.ColorTable;

import com.mirafen.drawing.ColorCounter;
import com.mirafen.paint.DeviceContext;
import com.mirafen.paint.ImageMap;
import com.mirafen.paint.IntRect;
import com.mirafen.paint.Palette;
import com.mirafen.paint.PolyPath;
import com.mirafen.util.Array;
import com.mirafen.util.CompareContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.MissingImageMapException;
import com.mirafen.util.ObjectIndex;
import com.mirafen.util.SortableItem;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes a <see cref="ChartShape"/> or an image into image formats such as
 * PNG, GIF, BMP, DIB, EPS and raw pixel data. Optionally builds an image map
 * with the coordinates of the chart elements.
 */
public class ImageEncoder {

    /**
     * Create an ImageEncoder instance. The ImageEncoder instance is independent of any particular View instance.
     */
    public ImageEncoder() {
        // Asks the AWT toolkit for the screen's dots per inch. If that throws, for example in a
        // headless environment, screenResolution keeps its field default of 96, which twips2Device
        // then uses.
        try {
            screenResolution = java.awt.Toolkit.getDefaultToolkit().getScreenResolution();
        } catch (Exception x) {
            // keep the default resolution
        }

    }


    /**
     * Encode a chart shape into the output stream.
     * @param obView View holding the shape
     * @param obChartShape Chart shape for encoding
     * @param pathImage image format
     * @param outImage Output stream
     * @exception Exception if encoding fails.
     */
    public void encode(com.mirafen.View obView, com.mirafen.ChartShape obChartShape, String pathImage, java.io.OutputStream outImage)
            throws Exception {
        // Receives the shape's position converted to pixels by the view. Only its width and height
        // are used afterwards, to size the chart.
        java.awt.Rectangle reQuestedSize = new java.awt.Rectangle();
        com.mirafen.ShapePos posPos = obChartShape.getPos();
        obView.objectPosToPixels(posPos.getX1(), posPos.getY1(),
                posPos.getX2(), posPos.getY2(), reQuestedSize);

        JChart jChart = obChartShape.getJChart(reQuestedSize.width, reQuestedSize.height);

        // The chart's own encoder paints and writes the image. This instance only copies that
        // encoder's image map afterwards, so the map reflects the last chart encoded here and may
        // be null if that encoder made none.
        jChart.encode(pathImage, null, outImage, 72, 72);

        // store created imagemap for further usage
        this.imageMap = jChart.getImageEncoder().imageMap;
    }

    /**
     * Encode a chart shape into the output stream as PNG.
     * @param obView View holding the shape
     * @param obChartShape Chart shape for encoding
     * @param outImage Output stream
     * @exception Exception if encoding fails.
     */
    public void encode(View obView, ChartShape obChartShape, java.io.OutputStream outImage) throws Exception {
        // The shape's graphic object is cast to GRChart, so a shape holding any other graphic
        // fails with ClassCastException. Unlike the other overload, this one always writes PNG and
        // does not copy an image map back into this encoder.
        GRChart obGRChart = (GRChart) obChartShape.grObject;
        java.awt.Rectangle reQuestedSize = new java.awt.Rectangle();
        GRObjectPos posPos = obGRChart.getPos();
        obView.objectPosToPixels(posPos.getX1(), posPos.getY1(),
                posPos.getX2(), posPos.getY2(), reQuestedSize);

        JChart.create(obGRChart.getFcChartImpl().getChart(), reQuestedSize.width, reQuestedSize.height)
                .encode("png", null, outImage, 72, 72);

    }

    // Converts twips to pixels at screen resolution.
    protected int twips2Device(int twips) {
        // Scales twips by screenResolution / 1440 and rounds half up. At the default 96 dpi, 1440
        // twips gives 1440 * 96 / 1440 + 0.5 = 96.5, which truncates to 96 pixels, and 100 twips
        // gives 6.67 + 0.5, which truncates to 7.
        return (int) (((double) twips) * (this.screenResolution / 1440.0) + 0.5);
    }

    /**
     * Encode an image.
     */
    protected void encode(ChartRenderer obChartRenderer, int xPixels, int yPixels) throws CellException {
        // Passes zero for both resolutions, so render takes the device context's own pixel counts
        // for resX and resY instead of an explicit resolution.
        render(obChartRenderer, xPixels, yPixels, 0.0, 0.0);
    }

    /**
     * Count how many different colors are present for antialising runs.
     * @param setColors Whether to count colors.
     */
    public void setCountColors(boolean setColors) {
        // Read by render after the counting pass. When this is false, or when antialiasing is on,
        // the counted chart colors become fixedColors instead of the palette. The image is then
        // painted in true color, and those colors are kept exact during later color reduction.
        countColors = setColors;
    }

    /**
     * If specified, imagemap will be populated with rects.
     * @param setMap        Whether to create imagemap.
     */
    public void setCreateImageMap(boolean setMap) {
        // Always replaces any existing map with a fresh empty one, discarding coordinates from an
        // earlier render. Passing false drops the map, after which every coordinate getter throws
        // MissingImageMapException.
        imageMap = setMap ? new ImageMap() : null;
    }

    /**
     * Specifies drawing Graphics. When set, painting goes directly to it
     * and the source image, its pixels and the imagemap are dropped.
     * @param gG Graphics object to draw on.
     */
    public void setGraphics(Graphics gG) {
        graphics = gG;
        // A Graphics target bypasses the in-memory image entirely. Clearing the table, image,
        // captured pixels and cached raster means getRaster returns null afterwards, until
        // writeImage with an AWT image or a render without Graphics supplies new pixels.
        if (gG != null) {
            colors = null;
            originalImage = null;
            imageMap = null;
            pixelBytes = null;
            pixelInts = null;
            cachedRaster = null;
        }
    }

    /**
     * Specifies whether paint into Image with antialising enabled.
     */
    public void setAntiAliasing(boolean bAA) {
        // Used twice by render: for the device context's antialiasing flag and for the AWT
        // fallback rendering hint. When true, it also makes the counted colors fixed instead of
        // turning them into the palette.
        antiAliasing = bAA;
    }

    /**
     * Specifies the URL of an image for areas without an HREF.
     * This is stored together with imagemap.
     */
    public void setImageMapDefaultUrl(String urlValue) throws CellException {
        // Both image-map setters need a map to exist already, created by setCreateImageMap(true)
        // or by the encode overload that renders; otherwise they throw MissingImageMapException.
        ensureImageMap();
        imageMap.setUrlAttribute(urlValue);
    }

    /**
     * Specifies the name of an image map. This is stored together with imagemap.
     */
    public void setImageMapName(String nameValue) throws CellException {
        ensureImageMap();
        imageMap.setNameAttribute(nameValue);
    }

    /**
     * Sets background color for the generated image. It is also treated as
     * the transparent color.
     */
    public void setBackgroundColor(Color cBack) {
        // Besides serving as the fill when no fill color is set, this color plays several roles.
        // buildRaster marks the first palette entry with the same RGB as transparent,
        // writeClipPath clips it out of PostScript output, and isCustomColor keeps it unchanged
        // during color reduction.
        backgroundColor = cBack;
    }

    ///<summary>
    ///Gets the background color of the encoded image.
    ///</summary>
    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setFillColor(java.awt.Color c) {
        // Takes priority over the background color for clearing the image before painting. Unlike
        // the background, it is not used for transparency or clipping.
        fillColor = c;
    }

    private Color getEffectiveBackground() {
        // Precedence is fill color, then background color, then white. So with neither set, the
        // image is cleared to white and render adds white to a counted palette.
        if (fillColor == null) {
            return backgroundColor == null ? java.awt.Color.white : backgroundColor;
        } else {
            return fillColor;
        }
    }

    /**
     * Set details of image map. All coords are translated into/by this
     * offset.
     * @param offx Horizontal offset.
     * @param offy Vertical offset.
     */
    public void setImageMapOffset(int offx, int offy) {
        // Stored only; render hands these values to the image map's init through initImageMap, so
        // they affect maps built by later renders.
        offsetX = offx;
        offsetY = offy;
    }

    private static int alpha(int clr) {
        // Extracts the top byte of an ARGB int. For example, 0x80FF0000 gives alpha 0x80 = 128;
        // the helpers below give red 255, green 0 and blue 0 by shifting 16, 8 and 0 bits and
        // masking.
        return (clr >>> 24) & 0xFF;
    }

    private static int red(int clr) {
        return (clr >> 16) & 0xFF;
    }

    private static int green(int clr) {
        return (clr >> 8) & 0xFF;
    }

    private static int blue(int clr) {
        return (clr) & 0xFF;
    }

    private static int distance(int c1, int c2) {
        // Manhattan distance over the red, green and blue channels, ignoring alpha. For example,
        // 0xFF102030 against 0xFF102535 gives 0 + 5 + 5 = 10.
        return (int) (Math.abs(red(c1) - red(c2)) + Math.abs(green(c1) - green(c2)) + Math.abs(blue(c1) - blue(c2)));

    }

    private static int nearestIndex(ColorTable colors, int clr) {
        // An exact match returns at once. Otherwise a linear scan keeps the entry with the
        // smallest distance, and ties keep the earlier index. The table must hold at least one
        // entry, because entry 0 is read before the loop.
        int ix = colors.find(clr);
        if (ix >= 0) {
            return ix;
        }

        int dist = distance(clr, colors.get(0));
        ix = 0;
        for (int col = 1; col < colors.getSize(); col++) {
            int d = distance(clr, colors.get(col));
            if (d < dist) {
                dist = d;
                ix = col;
            }
        }
        return ix;
    }

    private static int round(int p1, int p2) {
        // Rounds p1 / p2 half up using one extra decimal digit, for non-negative operands. For
        // example, round(7, 2) computes 70 / 2 = 35, then (35 + 5) / 10 = 4; round(24, 10)
        // computes 24, then (24 + 5) / 10 = 2.
        return ((p1 * 10) / p2 + 5) / 10;
    }

    private static int nearestColorIndex(ColorTable colors, int iCount, int p) {
        // Finds the entry among the first iCount that is closest to entry p, skipping p itself.
        // Starting with iBest at MAX_VALUE means the first candidate is always taken. On an equal
        // distance, a candidate replaces the current best only if it has a lower frequency. With
        // iCount of 1 there is no candidate, and 0 is returned.
        int iBest = Integer.MAX_VALUE, iBestCol = 0;
        int iBestFr = 0;
        int p1 = colors.get(p);

        for (int pos = 0; pos < iCount; pos++) {
            if (p != pos) {
                int fr = colors.getFrequency(pos);
                int d = distance(p1, colors.get(pos));
                if (d < iBest || (d == iBest && iBestFr > fr)) {
                    iBest = d;
                    iBestCol = pos;
                    iBestFr = fr;
                }
            }
        }
        return iBestCol;
    }

    // Merges the closest custom colors until at most targetSize of them remain.
    private void reduceColors(ColorTable colors, int targetSize) {
        // Leaves the table untouched when it already fits. Otherwise every custom color is merged
        // down by repeatedly averaging the closest pair.
        if (targetSize < colors.getSize()) {
            ColorTable set = new ColorTable(null, false, true, false);
            // Walks backwards, so removePos does not shift entries not yet visited. Each
            // non-custom color is moved aside into set and uses up one slot of the target. For
            // example, 300 colors with 20 fixed and a target of 256 leave 280 custom colors to
            // merge down to 236.
            for (int i = colors.getSize() - 1; i >= 0; i--) {
                if (!isCustomColor(colors.get(i))) {
                    set.add(colors.get(i));
                    colors.removePos(i);
                    targetSize--;
                }
            }
            int iCount = colors.getSize();
            // Sorting is turned off while entries are replaced and removed by position, and turned
            // back on before the set-aside colors are added again.
            colors.setSorted(false);

            int[] min1 = new int[iCount];
            int[] min2 = new int[iCount];
            boolean bFromLow = true;
            // Each pass merges exactly one pair, so the custom table shrinks by one per pass until
            // it holds targetSize entries. Every entry's nearest neighbour and distance are
            // recomputed each pass, because the merged color moves.
            for (int s = iCount; s > targetSize; s--) {
                for (int i = 0; i < s; i++) {
                    min2[i] = nearestColorIndex(colors, s, i);
                    min1[i] = distance(colors.get(i), colors.get(min2[i]));
                }
                int iBest, iBestDistance, iBestFreq;
                // Picks the entry whose nearest neighbour is closest, and on equal distance the
                // one with lower frequency. The scan direction alternates each pass, so when both
                // distance and frequency tie, the winner comes alternately from the low and the
                // high end of the table.
                if (bFromLow) {
                    iBest = 0;
                    iBestDistance = min1[0];
                    iBestFreq = colors.getFrequency(0);
                    for (int i = 1; i < s; i++) {
                        if (iBestDistance > min1[i] ||
                                (iBestDistance == min1[i] && iBestFreq > colors.getFrequency(i))) {
                            iBest = i;
                            iBestDistance = min1[i];
                            iBestFreq = colors.getFrequency(i);
                        }
                    }
                } else {
                    iBest = s - 1;
                    iBestDistance = min1[s - 1];
                    iBestFreq = colors.getFrequency(s - 1);
                    for (int i = s - 2; i >= 0; i--) {
                        if (iBestDistance > min1[i] ||
                                (iBestDistance == min1[i] && iBestFreq > colors.getFrequency(i))) {
                            iBest = i;
                            iBestDistance = min1[i];
                            iBestFreq = colors.getFrequency(i);
                        }
                    }
                }
                bFromLow = !bFromLow;
                // Merge the pair into a frequency weighted average color
                int iLower = Math.min(iBest, min2[iBest]);
                int iHigher = Math.max(iBest, min2[iBest]);
                int pLower = colors.get(iLower);
                int pHigher = colors.get(iHigher);
                int frLower = colors.getFrequency(iLower);
                int frHigher = colors.getFrequency(iHigher);
                int iTotal = frLower + frHigher;
                colors.put(iLower,
                        (round(alpha(pLower) * frLower + alpha(pHigher) * frHigher, iTotal) << 24) |
                        (round(red(pLower) * frLower + red(pHigher) * frHigher, iTotal) << 16) |
                        (round(green(pLower) * frLower + green(pHigher) * frHigher, iTotal) << 8) |
                        round(blue(pLower) * frLower + blue(pHigher) * frHigher, iTotal));
                colors.setFrequency(iLower, iTotal);
                colors.removePos(iHigher);
            }
            // Sorting is restored and the fixed colors set aside earlier are appended unchanged,
            // so they survive reduction exactly.
            colors.setSorted(true);
            for (int i = 0; i < set.getSize(); i++) {
                colors.add(set.get(i));
            }
            colors.shrink();
        }
    }

    /**
     * The AWT image that render paints into, or that writeImage was given. It is cleared by
     * setGraphics and, when destroyImage is set, by updatePixels and getRaster.
     */
    private Image originalImage;

    /**
     * Returns originating image after paint().
     */
    public Image getOriginalImage() {
        return originalImage;
    }

    ///<summary>
    ///Gets a Java image of the encoded <see cref="ChartShape"/>.
    ///</summary>
    ///<returns> Java image containing the encoded ChartShape.</returns>
    public Image getImage() {
        // Goes through getRaster, so calling this consumes the captured pixels; writers called
        // afterwards reuse the cached raster. The result is null when no pixels were captured.
        RasterImage img = getRaster();
        return img != null
                ? java.awt.Toolkit.getDefaultToolkit().createImage(
                new RasterImageProducer(img))
                : null;
    }

    /**
     * Palette mode flags. They are mutually exclusive because each mode setter first calls
     * resetPaletteMode, so the last mode chosen wins.
     */
    private boolean useAllColors;
    private boolean useStandardPalette;
    private boolean useGrayScalePalette;
    /**
     * Defaults to 256, so a fresh encoder optimizes to at most 256 colors. resetPaletteMode sets
     * it to -1, and only the two optimized-palette setters make it positive again.
     */
    private int optimizedPaletteSize = 256;
    private ColorTable palette;
    /**
     * Defaults to true; when on, isCustomColor treats these sixteen colors as fixed during
     * reduction.
     */
    private boolean useStandard16Colors = true;
    private boolean antiAliasing;

    /**
     * Opaque ARGB colors. getStandard16Table wraps them lazily, and inStandard16 consults them so
     * that these colors are never altered by reduction or quantization.
     */
    private static int[] standard16Colors =
            {
    0xFF000000, 0xFF0000FF, 0xFF00FF00, 0xFF00FFFF, 0xFFFF0000, 0xFFFF00FF,
    0xFFFFFF00, 0xFFFFFFFF, 0xFF000080, 0xFF008000, 0xFF008080, 0xFF800000,
    0xFF800080, 0xFF808000, 0xFF808080, 0xFFC0C0C0
            };

    /**
     * Optimize painted colors to small color palette (at most 256).
     * For a restricted palette, use <see cref="setOptimizedPalette"/>.
     */
    public void useOptimizedPalette() {
        // Clears the other modes, then selects optimization with the full 256-color limit that
        // getRaster uses.
        this.resetPaletteMode();
        optimizedPaletteSize = 256;
    }

    /**
     * Take only at most given number of optimized colors for generated
     * picture.
     */
    public void setOptimizedPalette(int size) throws CellException {
        // Out-of-range sizes are ignored without error, and the previous palette mode stays in
        // effect.
        if ((size <= 0 || size > 256)) {
            return;
        }
        this.resetPaletteMode();
        optimizedPaletteSize = size;
    }

    /**
     * Directly set given palette as optimized palette.
     */
    public void setPalette(int[] rgb) throws CellException {
        // Ignored when null, empty or longer than 256. Each entry is forced opaque so it compares
        // equal to captured pixels, which updatePixels also makes opaque.
        if ((rgb == null || rgb.length == 0 || rgb.length > 256)) {
            return;
        }
        this.resetPaletteMode();
        palette = new ColorTable(null, true, false, false);

        for (int i = 0; i < rgb.length; i++) {
            palette.add(0xFF000000 | rgb[i]);
        }
        palette.shrink();
    }

    /**
     * Directly set given palette as optimized palette.
     */
    public void setPalette(byte[] rRed, byte[] rGreen, byte[] rBlue) throws CellException {
        // The entry count comes from rRed alone, so rGreen and rBlue must be at least as long.
        // There is no size check here, unlike the int[] overload.
        this.resetPaletteMode();
        palette = new ColorTable(null, true, false, false);

        for (int i = 0; i < rRed.length; i++) {
            palette.add(0xFF000000 | ((rRed[i] & 0xFF) << 16) | ((rGreen[i] & 0xFF) << 8) | (rBlue[i] & 0xFF));
        }
        palette.shrink();
    }

    /**
     * Use the standard (web) palette for the painted image.
     */
    public void useStandardPalette() {
        // render then uses the standard palette table as the image's color table, and every pixel
        // is mapped to an entry of it.
        this.resetPaletteMode();
        useStandardPalette = true;
    }

    /**
     * Use 8bit grayscale palette for the painted image.
     */
    public void useGrayScalePalette() {
        // render builds a 256-entry table whose entries have equal red, green and blue from 0 to
        // 255, so pixels are mapped to the nearest gray.
        this.resetPaletteMode();
        useGrayScalePalette = true;
    }

    ///<summary>
    ///Specifies whether the Windows default 16 colors are kept unchanged
    ///when the palette is reduced.
    ///</summary>
    ///<remarks> Default is true.
    ///</remarks>
    public void setUseStandard16Colors(boolean v) {
        // Only affects isCustomColor, which decides whether color reduction and quantization may
        // change a color.
        useStandard16Colors = v;
    }

    public void useAllColors() {
        // When render set no color table, getRaster builds a direct true-color raster, and
        // writeRLEGIF writes nothing.
        this.resetPaletteMode();
        useAllColors = true;
    }

    // Hex digits for PostScript hex strings.
    private byte[] hexDigits = {
        (byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5',
        (byte) '6', (byte) '7', (byte) '8', (byte) '9', (byte) 'A', (byte) 'B',
        (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F'
    };

    ///<summary>
    ///Writes the BMP to a stream.
    ///<seealso cref="setPackBits"/>
    ///<seealso cref="setRLE"/>
    ///</summary>
    ///<param name="stream">The stream to write to.</param>
    public void writeBMP(OutputStream stream) throws IOException, CellException {
        RasterImage img = getRaster();
        ByteArrayOutputStream buf = new ByteArrayOutputStream(4096);
        // The DIB body is built in memory first, so its size is known when the file header is
        // written.
        writeDibBody(buf, img);
        buf.close();

        // BMP file header
        writeByte(stream, 0x42);
        // The file header starts with the two signature bytes 0x42, 0x4D ("BM"). Multi-byte fields
        // follow in little-endian order through writeShort and writeInt.
        writeByte(stream, 0x4D);
        writeInt(stream, 54 + buf.size());
        writeShort(stream, 0);
        writeShort(stream, 0);
        // Offset of the pixel data: a 14-byte file header, the 40-byte info header, and 4 bytes
        // per palette entry when the depth is below 24. For example, 16 colors at 4 bits per pixel
        // give 14 + 40 + 64 = 118.
        writeInt(stream, 14 + 40 + (getBitsPerPixel(img) >= 24 ? 0 : paletteArray.length << 2));
        stream.write(buf.toByteArray(), 0, buf.size());
    }

    ///<summary>
    ///Writes the DIB to a stream.
    ///<seealso cref="setPackBits"/>
    ///<seealso cref="setRLE"/>
    ///</summary>
    ///<param name="stream">The stream to write to.</param>
    public void writeDIB(OutputStream stream) throws IOException, CellException {
        // A DIB is the same body as a BMP without the 14-byte file header.
        RasterImage img = getRaster();
        writeDibBody(stream, img);
    }

    /**
     * Writes a Postscript EPS Image into a stream.
     * @param bStream Output stream.
     * @param iType 1: hex encoded image, 2 and 3: ASCII85 encoded image
     */
    public void writeEPSIMG(java.io.OutputStream bStream, int iType) throws IOException, CellException {
        RasterImage img = getRaster();
        // Any iType other than 1, 2 or 3 writes nothing. Types 2 and 3 give identical output,
        // because writePsPos only delegates to writePsPixels.
        switch (iType) {
            case 1:
                writeEpsImg(bStream, img);
                break;
            case 2:
                writePsPixels(bStream, img);
                break;
            case 3:
                writePsPos(bStream, img);
                break;
        }
    }

    /**
     * writeImage - Write the image graphic in a given format via a stream. <p/>
     * One of these types: "GIF", "RLEGIF", "PNG", "RAW", "DIB", "BMP",
     * "EPSIMG1", "EPSIMG2", "EPSIMG3", "PDFIMG"
     */
    public void writeImage(java.io.OutputStream bStream, String type)
            throws IOException, CellException, ClassNotFoundException,
            IllegalAccessException, InstantiationException {
        // Type names are matched case-insensitively. GIF and RLEGIF both go through the RLE GIF
        // writer, and an unrecognized type writes nothing and raises no error.
        if (type.equalsIgnoreCase("GIF") ||
                type.equalsIgnoreCase("image/gif")) {
            writeRLEGIF(bStream);
        } else if (type.equalsIgnoreCase("PNG") ||
                type.equalsIgnoreCase("image/png")) {
            writePNG(bStream);
        } else if (type.equalsIgnoreCase("RLEGIF") ||
                type.equalsIgnoreCase("image/rlegif")) {
            writeRLEGIF(bStream);
        } else if (type.equalsIgnoreCase("RAW")) {
            writeRaw(bStream);
        } else if (type.equalsIgnoreCase("DIB")) {
            writeDIB(bStream);
        } else if (type.equalsIgnoreCase("BMP")) {
            writeBMP(bStream);
        } else if (type.equalsIgnoreCase("EPSIMG1")) {
            writeEPSIMG(bStream, 1);
        } else if (type.equalsIgnoreCase("EPSIMG2")) {
            writeEPSIMG(bStream, 2);
        } else if (type.equalsIgnoreCase("EPSIMG3")) {
            writeEPSIMG(bStream, 3);
        } else if (type.equalsIgnoreCase("PDFIMG")) {
            writeRawPdf(bStream);
        }
    }

    ///<summary>
    ///Writes PNG to stream.
    ///</summary>
    ///<param name="stream">The stream to write to.</param>
    public void writePNG(OutputStream stream) throws IOException, CellException {
        // The raster is encoded fully in memory by the lazily created PngEncoder and written in a
        // single call.
        RasterImage img = getRaster();
        byte[] bytes = getPngEncoder().encode(img);
        stream.write(bytes);
    }

    ///<summary>
    ///Writes the raw pixels (palette indices or ARGB values) to stream.
    ///</summary>
    /// <param name="stream">The stream to write to.</param>
    public void writeRaw(OutputStream stream) throws IOException, CellException {
        RasterImage img = getRaster();
        // When the raster's color type is 1, its byte array is written as is, one byte per pixel.
        // Otherwise each int pixel is written as four little-endian bytes.
        if (img.m_nColorType == 1) {
            stream.write(img.m_bImage);
        } else {
            for (int i = 0; i < img.m_iImage.length; i++) {
                writeInt(stream, img.m_iImage[i]);
            }
        }
    }

    private boolean isPureAllColors() {
        // True only when all-colors mode is on and render left no color table, meaning pixels will
        // be encoded as true color.
        return useAllColors && colors == null;
    }

    ///<summary>
    ///Writes the GIF format to a stream. Available when images is 256 colors or less.
    ///</summary>
    ///<param name="stream">The stream to write to.</param>
    public void writeRLEGIF(OutputStream stream) throws IOException, CellException {
        // Writes nothing, and throws nothing, when the image would need more than 256 colors: pure
        // all-colors mode, a table or palette over 256 entries, or optimization with a limit above
        // 256.
        if (isPureAllColors() ||
                (colors != null && colors.getSize() > 256) ||
                (palette != null && palette.getSize() > 256) ||
                (!useStandardPalette && !useGrayScalePalette && optimizedPaletteSize > 256)) {
            return;
        }

        RasterImage img = getRaster();
        byte[] bytes = getRleEncoder().encode(img);
        stream.write(bytes);
    }

    /**
     * writeImage - Write the image graphic in a given format via a stream. <p/>
     * This overloaded variant of <method>writeImage</method> uses an
     * existing java.awt.Image object which will be used as the base for encoding.
     * <p/>
     * One of these types: "GIF", "RLEGIF", "PNG", "RAW", "DIB", "BMP",
     * "EPSIMG1", "EPSIMG2", "EPSIMG3", "PDFIMG"
     */
    public void writeImage(java.io.OutputStream bStream, Image awtImage,
            String type)
            throws IOException, CellException, ClassNotFoundException,
            IllegalAccessException, InstantiationException {
        // Replaces the painted image with the given one. updatePixels captures its pixels only
        // when keepSource is set, and uses the byte path when a color table from an earlier render
        // is still set.
        originalImage = awtImage;

        updatePixels();
        writeImage(bStream, type);
    }

    public void setColorFidelityAbsolute() {
        // Maps the named fidelity levels to per-channel bit counts: absolute 8, high 7, normal 6
        // (the field default) and low 5.
        setColorFidelity(8);
    }

    public void setColorFidelityHigh() {
        setColorFidelity(7);
    }

    public void setColorFidelityLow() {
        setColorFidelity(5);
    }

    public void setColorFidelityNormal() {
        setColorFidelity(6);
    }


    ///<summary>Sets the lowest number of bits per color component kept when
    ///reducing colors; 8 keeps exact colors.</summary>
    public void setColorFidelity(int value) {
        // Read by getRaster: below 8 it enables quantizeToLimit, which tries per-channel bit
        // counts from 7 down to this value; at 8 colors are only merged by reduceColors.
        fidelity = value;
    }


    /**
     * getLegendCoordinates - Returns the coordinates of the encoded
     * legend in the image.
     */
    public java.awt.Polygon getLegendCoordinates() throws CellException {
        // Every coordinate getter requires an image map filled during rendering, and copies the
        // PolyPath's point arrays and count into a new AWT Polygon.
        ensureImageMap();
        PolyPath pp = imageMap.getCoordinates(ChartElementIds.eLegendElement, "legend");
        return new java.awt.Polygon(pp.xpoints, pp.ypoints, pp.npoints);
    }

    /**
     * getLegendItemCoordinates - Returns the coordinates of the encoded
     * legend item in the image.
     */
    public java.awt.Polygon getLegendItemCoordinates(int iLegend) throws CellException {
        ensureImageMap();
        PolyPath pp = imageMap.getCoordinates(ChartElementIds.eLegendItemElement, iLegend);
        return new java.awt.Polygon(pp.xpoints, pp.ypoints, pp.npoints);
    }

    /**
     * getTitleCoordinates - Returns the coordinates of the encoded
     * title in the image.
     */
    public java.awt.Polygon getTitleCoordinates() throws CellException {
        ensureImageMap();
        PolyPath pp = imageMap.getCoordinates(ChartElementIds.eTitleElement, "title");
        return new java.awt.Polygon(pp.xpoints, pp.ypoints, pp.npoints);
    }

    /**
     * getPlotCoordinates - Returns the coordinates of the encoded
     * plot in the image.
     */
    public java.awt.Polygon getPlotCoordinates() throws CellException {
        ensureImageMap();
        PolyPath pp = imageMap.getCoordinates(ChartElementIds.ePlotElement, "plot");
        return new java.awt.Polygon(pp.xpoints, pp.ypoints, pp.npoints);
    }

    /**
     * getDataPointCoordinates - Returns the coordinates of a given
     * data point in the image. The coordinate are absolute x/y coordinates in the image.
     */
    public java.awt.Polygon getDataPointCoordinates(int iSeries, int iPoint)
            throws CellException {
        ensureImageMap();
        // Data points are looked up as children of their series element, first by series index and
        // then by point index.
        PolyPath pp = imageMap.getElement(ChartElementIds.eSeriesElement, iSeries).
                getCoordinates(ChartElementIds.eDataPointElement, iPoint);
        return new java.awt.Polygon(pp.xpoints, pp.ypoints, pp.npoints);
    }

    /**
     * getSeriesCoordinates - Returns the coordinates of a given
     * data series in the image. The coordinate are absolute x/y coordinates in the image.
     */
    public java.awt.Polygon getSeriesCoordinates(int iSeries)
            throws CellException {
        ensureImageMap();
        PolyPath pp = imageMap.getCoordinates(ChartElementIds.eSeriesElement, iSeries);
        return new java.awt.Polygon(pp.xpoints, pp.ypoints, pp.npoints);
    }

    /**
     * getImageMapCoordinates - Returns the coordinates of an element
     * that is described by the given parameters.
     */
    public java.awt.Polygon getImageMapCoordinates(ImageMap.EElementType elementType, String strName)
            throws CellException {
        ensureImageMap();
        PolyPath pp = imageMap.getCoordinates(elementType, strName);
        return new java.awt.Polygon(pp.xpoints, pp.ypoints, pp.npoints);
    }

    /**
     * Returns the coordinates of a child element of the given element.
     * @param element   Element type of parent element
     * @param strName   Name of parent element
     * @param childElement Element type of child element
     * @param strChildName Name of child element
     */
    public java.awt.Polygon getImageMapCoordinates(ImageMap.EElementType element, String strName,
            ImageMap.EElementType childElement, String strChildName)
            throws CellException {
        ensureImageMap();
        PolyPath pp = imageMap.getElement(element, strName).
                getCoordinates(childElement, strChildName);
        return new java.awt.Polygon(pp.xpoints, pp.ypoints, pp.npoints);
    }

    /**
     * Returns internal representation of specified element. Use
     * <see cref="ImageMap.getCoordinates"/> to get absolute coords.
     * @param element   Element type of parent element
     * @param strName   Name of parent element
     */
    public ImageMap getImageMapElement(ImageMap.EElementType element, String strName)
            throws CellException {
        ensureImageMap();
        return imageMap.getElement(element, strName);
    }

    /**
     * Returns internal representation of specified element. Use
     * <see cref="ImageMap.getCoordinates"/> to get absolute coords.
     * @param element       Element type of parent element
     * @param strName       Name of parent element
     * @param childElement  Element type of child element
     * @param strChildName  Name of child element
     */
    public ImageMap getImageMapElement(ImageMap.EElementType element, String strName,
            ImageMap.EElementType childElement, String strChildName)
            throws CellException {
        ensureImageMap();
        return imageMap.getElement(element, strName).getElement(childElement, strChildName);
    }

    /**
     * Paints the chart into a new image or onto the Graphics given by
     * <see cref="setGraphics"/>.
     */
    void render(ChartRenderer renderer, int width, int height, double rX, double rY) throws CellException {
        // Without a Graphics target, the chart is painted into a new in-memory image. First a
        // color table is chosen in the order: standard palette, explicit palette, grayscale, then
        // colors counted from the chart itself.
        if (graphics == null) {
            this.colors = null;
            renderer.initColors();
            // The renderer's palette is remembered and sourceColors is cleared, so getSourceColors
            // rebuilds the fixed source colors from this render's palette.
            sourcePalette = renderer.getPalette();
            sourceColors = null;
            if (useStandardPalette) {
                this.colors = getStandardTable();
            } else if (palette != null) {
                this.colors = palette;
            } else if (useGrayScalePalette) {
                this.colors = new ColorTable(null, true, false, false);
                for (int i = 0; i < 256; i++) {
                    this.colors.add(0xFF000000 | i << 16 | i << 8 | i);
                }
                this.colors.shrink();
            } else {
                // Count the colors the chart would paint
                ColorCounter counter = new ColorCounter(renderer.getGroup());
                counter.setDoTextLayout(false);
                if (rX > 0.0 && rY > 0.0) {
                    counter.setPixelRes(rX, rY);
                }
                counter.setCountColors(renderer.getView().getPalette());
                if (imageDrawer.encodeDraw(counter)) {
                    this.colors = counter.getColors();
                    if (this.colors != null) {
                        // More than 256 counted colors, or exactly 256 without the effective
                        // background among them, drops the table. Pixels are then captured as ints
                        // and reduced later in getRaster. For example, 255 colors without the
                        // background become 256 with it added.
                        if (this.colors.getSize() > 256) {
                            this.colors = null;
                        } else {
                            int rgb = getEffectiveBackground().getRGB();
                            if (this.colors.find(rgb) < 0) {
                                if (this.colors.getSize() >= 256) {
                                    this.colors = null;
                                } else {
                                    this.colors.add(rgb);
                                }
                            }
                            if (this.colors != null) {
                                this.colors.shrink();
                            }
                        }
                    }
                }
                // When color counting is off or antialiasing is on, the counted colors become
                // fixed colors and no palette is used. The image is then painted in true color,
                // and those colors are protected during later reduction.
                if (this.colors != null && (!countColors || this.antiAliasing)) {
                    fixedColors = this.colors;
                    fixedColors.setSorted(true);
                    this.colors = null;
                }
            }
            ColorTable savedColors = this.colors;
            if (this.colors != null) {
            }
            // createJavaImage reads this.colors as the image palette, so an indexed image is made
            // when a table was chosen and a true-color one otherwise.
            createJavaImage(width, height);
            this.colors = savedColors;
            if (originalImage != null) {
                Graphics g = originalImage.getGraphics();
                // The whole image is cleared to the effective background first, so unpainted areas
                // carry the color that buildRaster may mark as transparent.
                g.setColor(getEffectiveBackground());
                g.fillRect(0, 0, width, height);
                DeviceContext dc = renderer.getDC(g);
                dc.setScaleBrushes(true);
                if (rX > 0.0 && rY > 0.0) {
                    dc.setPixelRes(rX, rY);
                    // An explicit resolution is rounded for resX and resY; otherwise the device
                    // context's actual pixel counts are used. writePsHeader later divides by these
                    // values to size the PostScript bounding box.
                    resX = DeviceContext.round(rX);
                    resY = DeviceContext.round(rY);
                } else {
                    resX = dc.getActualPixelsX();
                    resY = dc.getActualPixelsY();
                }
                dc.setAntialiasing(this.antiAliasing ? (short) 1 : (short) 0);
                // The image map is re-initialized at the current offset on every render, so it
                // holds only this render's element coordinates.
                initImageMap(dc, offsetX, offsetY);
                boolean drawn = imageDrawer.encodeDraw(dc);
                renderer.release(dc);
                // Pixels are captured right after drawing. The AWT fallback below captures them
                // again, replacing the first capture.
                updatePixels();
                g.dispose();
                // encodeDraw returned false for the device context, so the chart is drawn again
                // through plain AWT Graphics, with the antialiasing hint applied when the Graphics
                // is a Graphics2D.
                if (!drawn) {
                    // Fall back to plain AWT drawing
                    Graphics g2 = originalImage.getGraphics();
                    if (g2 instanceof Graphics2D) {
                        ((Graphics2D) g2)
                                .setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                this.antiAliasing ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
                    }
                    imageDrawer.encodeDraw(g2);
                    updatePixels();
                    g2.dispose();
                }
            }
        } else {
            // Graphics target branch: there is no color table, no pixel capture and no image map;
            // painting goes straight onto the caller's Graphics.
            DeviceContext dc = renderer.getDC(graphics);
            if (rX > 0.0 && rY > 0.0) {
                dc.setPixelRes(rX, rY);
                resX = DeviceContext.round(rX);
                resY = DeviceContext.round(rY);
            } else {
                resX = dc.getActualPixelsX();
                resY = dc.getActualPixelsY();
            }
            dc.setAntialiasing(this.antiAliasing ? (short) 1 : (short) 0);
            boolean drawn = imageDrawer.encodeDraw(dc);
            renderer.release(dc);
            if (!drawn) {
                if (graphics instanceof Graphics2D) {
                    ((Graphics2D) graphics)
                            .setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            this.antiAliasing ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
                }
                imageDrawer.encodeDraw(graphics);
            }
        }
    }

    /// <summary>
    /// Paints the chart with the given renderer and writes it to the stream
    /// in the given image format.
    /// </summary>
    /// <param name="w">Renderer of the chart</param>
    /// <param name="width">Image width in pixels</param>
    /// <param name="height">Image height in pixels</param>
    /// <param name="rX">Horizontal resolution</param>
    /// <param name="rY">Vertical resolution</param>
    /// <param name="imageFormat">Image format name</param>
    /// <param name="stream">The stream to write to</param>
    public void encode(ChartRenderer w, int width, int height,
            double rX, double rY,
            String imageFormat, OutputStream stream)
            throws CellException, ClassNotFoundException, IOException, InstantiationException, IllegalAccessException {
        // Does nothing when the stream is null. Otherwise it creates a fresh image map and turns
        // keepSource on before rendering, so the pixels are captured and writeImage has a raster
        // to encode.
        if (stream != null) {
            setCreateImageMap(true);
            keepSource = stream != null;
            render(w, width, height, rX, rY);
            if (stream != null) {
                writeImage(stream, imageFormat);
            }
        }
    }

    private ImageMap imageMap;
    private int offsetX;
    private int offsetY;
    private JChart imageDrawer;
    private Graphics graphics = null;
    private Color backgroundColor = null;
    private Color fillColor = null;
    private boolean countColors = true;

    private Palette sourcePalette = null;
    private int screenResolution = 96;
    private ColorTable colors = null;
    private ColorTable fixedColors;
    private int resX = 96;
    private int resY = 96;

    /**
     * The device context receives the map, or null, so element coordinates are recorded only when
     * a map exists.
     */
    protected void initImageMap(DeviceContext dc, int originX, int originY) {
        if (imageMap != null) {
            imageMap.init(originX, originY);
            dc.setImageMap(imageMap);
        } else {
            dc.setImageMap(null);
        }
    }

    private void ensureImageMap() throws CellException {
        if (imageMap == null) {
            throw new MissingImageMapException();
        }
    }

    /**
     * Always 8, so createJavaImage makes 8-bit images and writeDibBody copies byte rows directly
     * when the depth is 8.
     */
    private static int maxBits() {
        return 8;
    }

    /**
     * Stores the dimensions that buildRaster and buildDirectRaster read when they create the
     * raster.
     */
    private void createJavaImage(int width, int height) {
        this.width = width;
        this.height = height;
        int[] rgb = colors != null ? colors.getArray() : null;
        int depth = maxBits();

        // Below 8 bits the image width is rounded up to whole bytes
        if (depth < 8) {
            width = rowBytes(depth, width) * (8 / depth);
        }
        originalImage = ChartRenderer.getJDKAdapter().createImage(depth, rgb, width, height);
    }

    private ColorTable sourceColors;
    private ColorTable standard16Table;
    private ColorTable standardTable = null;

    /**
     * Built once per render from the renderer's palette, with every entry forced opaque. It stays
     * null when no palette was captured, and inSourceColors then treats no color as a source
     * color.
     */
    private ColorTable getSourceColors() {

        if (sourceColors == null && sourcePalette != null) {
            sourceColors = new ColorTable(null, true, false, false);
            for (int i = 0; i < Palette.getNumColors(); i++) {
                sourceColors.add(0xFF000000 | sourcePalette.getRGB(i));
            }
            sourceColors.shrink();
        }
        return sourceColors;
    }

    private ColorTable getStandard16Table() {
        if (standard16Table == null) {
            standard16Table = new ColorTable(standard16Colors, true, false, false);
            standard16Table.shrink();
        }
        return standard16Table;
    }

    private ColorTable getStandardTable() {
        if (standardTable == null) {
            standardTable = new ColorTable(webPalette, true, false, false);
            standardTable.shrink();
        }
        return standardTable;
    }

    // Colors of the standard palette
    private static int[] webPalette =
            {
        -1, -52, -103, -154, -205, -256, -13057, -13108, -13159, -13210, -13261, -13312,
        -26113, -26164, -26215, -26266, -26317, -26368, -32640, -39169, -39220, -39271, -39322, -39373, -39424,
        -52225, -52276, -52327, -52378, -52429, -52480, -65281, -65332, -65383, -65434, -65485, -65536, -3342337,
        -3342388, -3342439, -3342490, -3342541, -3342592, -3355393, -3355444, -3355495, -3355546, -3355597,
        -3355648, -3368449, -3368500, -3368551, -3368602, -3368653, -3368704, -3381505, -3381556, -3381607,
        -3381658, -3381709, -3381760, -3394561, -3394612, -3394663, -3394714, -3394765, -3394816, -3407617,
        -3407668, -3407719, -3407770, -3407821, -3407872, -4144960, -6684673, -6684724, -6684775, -6684826,
        -6684877, -6684928, -6697729, -6697780, -6697831, -6697882, -6697933, -6697984, -6710785, -6710836,
        -6710887, -6710938, -6710989, -6711040, -6723841, -6723892, -6723943, -6723994, -6724045, -6724096,
        -6736897, -6736948, -6736999, -6737050, -6737101, -6737152, -6749953, -6750004, -6750055, -6750106,
        -6750157, -6750208, -6908266, -8355712, -8355840, -8388480, -8388608, -10027009, -10027060, -10027111,
        -10027162, -10027213, -10027264, -10040065, -10040116, -10040167, -10040218, -10040269, -10040320,
        -10053121, -10053172, -10053223, -10053274, -10053325, -10053376, -10066177, -10066228, -10066279,
        -10066330, -10066381, -10066432, -10079233, -10079284, -10079335, -10079386, -10079437, -10079488,
        -10092289, -10092340, -10092391, -10092442, -10092493, -10092544, -12566464, -13369345, -13369396,
        -13369447, -13369498, -13369549, -13369600, -13382401, -13382452, -13382503, -13382554, -13382605,
        -13382656, -13395457, -13395508, -13395559, -13395610, -13395661, -13395712, -13408513, -13408564,
        -13408615, -13408666, -13408717, -13408768, -13421569, -13421620, -13421671, -13421722, -13421773,
        -13421824, -13434625, -13434676, -13434727, -13434778, -13434829, -13434880, -16711681, -16711732,
        -16711783, -16711834, -16711885, -16711936, -16724737, -16724788, -16724839, -16724890, -16724941,
        -16724992, -16737793, -16737844, -16737895, -16737946, -16737997, -16738048, -16744320, -16744448,
        -16750849, -16750900, -16750951, -16751002, -16751053, -16751104, -16763905, -16763956, -16764007,
        -16764058, -16764109, -16764160, -16776961, -16777012, -16777063, -16777088, -16777114, -16777165,
        -16777216
            };

    // Palette of the last built raster, null for true color
    private int[] paletteArray;

    private RasterImage buildRaster(ColorTable colors, byte[] targetPixelIx) {
        // Sets paletteArray as a side effect. BMP, PostScript and background-index code read it
        // after getRaster, so it always describes the raster built last.
        paletteArray = colors.getArray();
        byte[] r = new byte[paletteArray.length];
        byte[] g = new byte[paletteArray.length];
        byte[] b = new byte[paletteArray.length];
        int iTransparentIx = -1;
        // Splits each palette entry into separate red, green and blue arrays. The first entry
        // whose RGB equals the background color, ignoring alpha, becomes the transparent index.
        for (int i = 0; i < paletteArray.length; i++) {
            int cl = paletteArray[i];
            r[i] = (byte) red(cl);
            g[i] = (byte) green(cl);
            b[i] = (byte) blue(cl);
            if (backgroundColor != null) {
                if (iTransparentIx == -1 && backgroundColor.getRed() == red(cl) &&
                        backgroundColor.getGreen() == green(cl) &&
                        backgroundColor.getBlue() == blue(cl)) {
                    iTransparentIx = i;
                }
            }
        }

        // Picks the smallest depth that can index the palette. For example, 2 colors give 1 bit, 3
        // or 4 give 2 bits, 10 give 4 bits, and 17 or more give 8 bits.
        int newDepth = 1;
        if (paletteArray.length > 16) {
            newDepth = 8;
        } else if (paletteArray.length > 4) {
            newDepth = 4;
        } else if (paletteArray.length > 2) {
            newDepth = 2;
        }

        // Transparent color ...
        RasterImage img = iTransparentIx != -1
                ? new RasterImage(width, height, newDepth, r, g, b, iTransparentIx, targetPixelIx)
                : new RasterImage(width, height, newDepth, r, g, b, null, targetPixelIx);
        return img;
    }

    private RasterImage buildIndexedRaster(ColorTable colors, int[] pixels) {
        // Each pixel is replaced by the index of its nearest palette entry. Indices up to 255 fit
        // in a byte; readers mask with 0xFF to get them back unsigned.
        byte[] targetPixelIx = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            targetPixelIx[i] = (byte) nearestIndex(colors, pixels[i]);
        }
        return buildRaster(colors, targetPixelIx);
    }

    private RasterImage buildDirectRaster(int[] pixels) {
        // A true-color raster has no palette, so paletteArray is set to null. getBitsPerPixel and
        // getPsBits then report 24, and the background color, when set, is passed to the raster.
        paletteArray = null;
        return backgroundColor != null
                ? new RasterImage(width, height, backgroundColor.getRGB(), pixels)
                : new RasterImage(width, height, false, pixels);
    }

    ///<summary>
    ///Gets the palette used to encode the image.
    ///</summary>
    public int[] getPalette() {
        // Null before any raster is built and after a true-color raster.
        return paletteArray;
    }

    private byte[] pixelBytes;
    private int[] pixelInts;
    private boolean keepSource = true;
    private boolean destroyImage;

    private RasterImage cachedRaster;
    private int fidelity = 6;

    /**
     * Builds the raster from the captured pixels, or returns the cached one.
     */
    private RasterImage getRaster() {
        // No newly captured pixels and an existing raster means the cached raster is returned.
        // This lets several writers encode the same painting.
        if (pixelBytes == null && pixelInts == null && cachedRaster != null) {
            return cachedRaster;
        }

        if (destroyImage) {
            originalImage = null;
        }
        cachedRaster = null;

        byte[] pixelBytes = this.pixelBytes;
        int[] pixelInts = this.pixelInts;
        if (pixelBytes == null && pixelInts == null) {
            return null;
        }

        // The captured pixels are consumed here, so the next call returns the cached raster until
        // new pixels are captured.
        this.pixelBytes = null;
        this.pixelInts = null;

        // With a table from render, byte pixels already hold palette indices, while int pixels are
        // mapped to the nearest entry.
        if (colors != null) {
            cachedRaster = pixelBytes != null
                    ? buildRaster(colors, pixelBytes)
                    : buildIndexedRaster(colors, pixelInts);
        } else if (useAllColors) {
            cachedRaster = buildDirectRaster(pixelInts);
        } else {
            ColorIndex index = new ColorIndex();
            byte[] arr = new byte[pixelInts.length];
            int i = 0;
            // Pixels are indexed in first-seen order, stopping right after the color count first
            // exceeds the limit, so i is the next unindexed pixel. For example, with a limit of 2,
            // the pixels A B A C D map to 0, 1, 0, 2, and the loop stops with i at 4.
            for (i = 0; i < pixelInts.length && index.colorCount() <= optimizedPaletteSize; i++) {
                arr[i] = (byte) index.colorToIndex(pixelInts[i]);
            }
            // The image fits the limit, so the indices collected above are used directly as the
            // raster's pixels.
            if (index.colorCount() <= optimizedPaletteSize) {
                cachedRaster = buildRaster(index.getColors(), arr);
            } else if (fidelity < 8) {
                cachedRaster = quantizeToLimit(pixelInts);
            } else {
                // At full fidelity the pixels not yet seen are added to the table, merged down to
                // the limit by reduceColors, and then every pixel is remapped to its nearest
                // remaining color.
                ColorTable colors1 = index.getColors();
                colors1.setSorted(true);
                for (; i < pixelInts.length; i++) {
                    colors1.add(pixelInts[i]);
                }
                reduceColors(colors1, optimizedPaletteSize);
                cachedRaster = buildIndexedRaster(colors1, pixelInts);
            }
        }

        return cachedRaster;
    }

    // width and height of the painted image
    private int width;
    private int height;

    /**
     * Every palette-mode setter calls this first. optimizedPaletteSize becomes -1, so optimization
     * stays off unless an optimized-palette setter runs afterwards.
     */
    private void resetPaletteMode() {
        // clear existing input choices
        useAllColors = false;
        useStandardPalette = false;
        optimizedPaletteSize = -1;
        palette = null;
        useGrayScalePalette = false;
    }

    /**
     * writeShort and writeInt below write their values least significant byte first, which is the
     * byte order of BMP headers and of writeRaw output.
     */
    private static void writeByte(OutputStream stream, int i) throws IOException {
        stream.write((byte) i);
    }

    private static void writeShort(OutputStream stream, int i) throws IOException {
        stream.write((byte) i);
        stream.write((byte) (i >> 8));
    }

    private static void writeInt(OutputStream stream, int i) throws IOException {
        stream.write((byte) i);
        stream.write((byte) (i >> 8));
        stream.write((byte) (i >> 16));
        stream.write((byte) (i >>> 24));
    }

    /**
     * Standard colors count as fixed only while setUseStandard16Colors is true.
     */
    private boolean inStandard16(int i) {
        return useStandard16Colors ? getStandard16Table().find(i) >= 0 : false;
    }

    private boolean inSourceColors(int i) {
        ColorTable tab = getSourceColors();
        return tab != null && tab.find(i) >= 0;
    }

    private boolean isBackground(int clr) {
        return (backgroundColor != null && backgroundColor.getRGB() == clr);
    }

    private boolean inFixedColors(int i) {
        return fixedColors != null && fixedColors.find(i) >= 0;
    }

    // A custom color may be changed when reducing colors; fixed ones are kept.
    private boolean isCustomColor(int col) {
        // A color is fixed, and never changed by quantization or reduction, when it is the
        // background, one of the standard sixteen, in the renderer's palette, or among the colors
        // counted during render.
        return !isBackground(col)
                && !inStandard16(col)
                && !inSourceColors(col)
                && !inFixedColors(col);
    }

    private ColorTable quantizePixels(int[] pixels, int iBitCount) {
        ColorTable colors = new ColorTable(null, true, false, true);
        // The mask keeps the top iBitCount bits of each channel. For iBitCount 6, 255 >> 2 = 63
        // and 63 << 2 = 252 (0xFC), so iKeep is 0xFFFCFCFC and pixel 0xFF1237FF becomes
        // 0xFF1034FC.
        int iTmp = (255 >> (8 - iBitCount)) << (8 - iBitCount);
        int iKeep = 0xFF000000 | (iTmp << 16) | (iTmp << 8) | iTmp;

        for (int i = 0; i < pixels.length; i++) {
            int pColor = pixels[i];
            // Only custom pixels are masked, and the array is changed in place. The later
            // nearest-index mapping therefore sees the quantized values, while fixed colors stay
            // exact.
            if (isCustomColor(pColor)) {
                pColor &= iKeep;
                pixels[i] = pColor;
            }
            colors.add(pColor);
        }
        return colors;
    }

    private RasterImage quantizeToLimit(int[] cachedPixels) {
        ColorTable colors = null;
        // Tries coarser quantization step by step, from 7 bits down to the fidelity, and returns
        // the first result that fits. At the default fidelity 6 it tries 7 and then 6 bits. This
        // requires a fidelity below 8, or colors would stay null.
        for (int iBits = 7; iBits >= fidelity; iBits--) {
            colors = quantizePixels(cachedPixels, iBits);
            if (colors.getSize() <= optimizedPaletteSize) {
                return buildIndexedRaster(colors, cachedPixels);
            }
        }
        // When even the coarsest allowed quantization has too many colors, the last quantized
        // table is merged down and pixels are mapped to its nearest entries.
        reduceColors(colors, optimizedPaletteSize);
        return buildIndexedRaster(colors, cachedPixels);
    }

    /**
     * Sets the JChart object that paints the image.
     */
    public void setImageDrawer(JChart imageDrawer) {
        // The drawer is used by render for the counting pass and for painting; it must be set
        // before rendering.
        this.imageDrawer = imageDrawer;

    }

    /**
     * Also controls getPsBits, which without packing always uses 8 bits per palette index.
     */
    private boolean packBits = true;

    ///<summary>
    ///Sets whether packed bits should be used for bitmap-based formats.
    ///</summary>
    ///<remarks>
    ///Set true to set packed pixels, false for one byte per pixel. This setting is
    ///used for bitmap image format types such as BMP and for EPS images.
    ///Default is true.
    ///</remarks>
    public void setPackBits(boolean bSet) {
        packBits = bSet;
    }

    private boolean rle;

    ///<summary>
    ///Sets whether RLE compression should be used for bitmap-based formats.
    ///</summary>
    ///<remarks>
    ///Set true to use RLE (Run Length Encoding). This setting is used for bitmap
    ///image format types such as BMP and for EPS images.
    ///Default is false.
    ///</remarks>
    public void setRLE(boolean bSet) {
        rle = bSet;
    }

    private int getBitsPerPixel(RasterImage img) {
        // True-color rasters and all-colors mode give 24 bits. With packing, up to 2 palette
        // entries give 1 bit and up to 16 give 4 bits; everything else uses 8. Unlike getPsBits,
        // there is no 2-bit case.
        if (img.m_iImage != null && img.m_bImage == null || paletteArray == null ||
                useAllColors) {
            return 24;
        }
        if (packBits) {
            if (paletteArray.length <= 2) {
                return 1;
            } else if (paletteArray.length <= 16) {
                return 4;
            }
        }
        return 8;
    }

    /**
     * Bytes needed for one row at the given depth. For example, depth 4 and width 5 give 5 / 2 = 2
     * with a remainder, so 3 bytes.
     */
    private static int rowBytes(int depth, int width) {
        if (depth >= 8) {
            return width;
        }
        int digR = 8 / depth;
        int iRows = width / digR;
        if (width % digR != 0) {
            iRows++;
        }
        return iRows;
    }

    /**
     * BMP rows are padded to a multiple of 4 bytes. A 3-byte row gets 1 padding byte, and a 4-byte
     * row gets none.
     */
    private int rowPadding(int depth, int width) {
        int rowsize = rowBytes(depth, width);
        int padding = rowsize % 4;
        return padding == 0 ? 0 : 4 - padding;
    }

    private void writeBitmapRows(OutputStream bStream, RasterImage img, int depth) throws IOException {
        int row_bytes = rowBytes(depth, img.m_nWidth);
        int padding = rowPadding(depth, img.m_nWidth);
        // Rows are written bottom to top, the order a BMP with positive height stores them, each
        // followed by its padding.
        for (int y = img.m_nHeight - 1; y >= 0; y--) {
            bStream.write(img.m_bImage, y * row_bytes, row_bytes);
            if (padding > 0) {
                for (int j = 0; j < padding; j++) {
                    writeByte(bStream, 0);
                }
            }
        }
    }

    private void writePackedRows(OutputStream bStream, RasterImage img, int depth) throws IOException {
        int padding = rowPadding(depth, img.m_nWidth);
        // Packs pixels most significant first. At depth 4 with width 5, pixels 0 and 1 share a
        // byte, as do 2 and 3, and pixel 4 sits alone in the high nibble of a final byte written
        // after the loop.
        int depth_complement = 8 - depth;

        for (int y = img.m_nHeight - 1; y >= 0; y--) {
            int ix = y * img.m_nWidth;
            int i = depth_complement;
            int value = 0;
            for (int x = 0; x < img.m_nWidth; x++) {
                value |= (img.m_bImage[ix++] & 0xFF) << i;
                if (i == 0) {
                    i = depth_complement;
                    writeByte(bStream, value);
                    value = 0;
                } else {
                    i -= depth;
                }
            }
            if (i != depth_complement) {
                writeByte(bStream, value);
            }

            if (padding > 0) {
                for (int j = 0; j < padding; j++) {
                    writeByte(bStream, 0);
                }
            }
        }
    }

    private void write24BitRows(OutputStream bStream, RasterImage img) throws IOException {
        // Each pixel takes 3 bytes, so a width of 5 gives 15 bytes and 1 padding byte.
        int padding = img.m_nWidth * 3 % 4;
        padding = padding == 0 ? 0 : 4 - padding;
        for (int y = img.m_nHeight - 1; y >= 0; y--) {
            int ix = y * img.m_nWidth;
            for (int x = 0; x < img.m_nWidth; x++) {
                // Pixels are written in BGR byte order as BMP expects, through pixelAt, which also
                // resolves palette indices.
                int clr = pixelAt(img, ix++);
                writeByte(bStream, blue(clr));
                writeByte(bStream, green(clr));
                writeByte(bStream, red(clr));
            }
            if (padding > 0) {
                for (int j = 0; j < padding; j++) {
                    writeByte(bStream, 0);
                }
            }
        }
    }

    private void writeDibBody(OutputStream bStream, RasterImage img) throws IOException {
        int depth = getBitsPerPixel(img);

        // RLE is used only for indexed rasters; true-color images always fall through to the
        // uncompressed 24-bit branch.
        if (depth <= 8 && rle) {
            writeRleBmp(bStream, img);
        } else {
            // BMP header code
            writeInt(bStream, 40);
            writeInt(bStream, img.m_nWidth);
            writeInt(bStream, img.m_nHeight);
            // planes
            writeShort(bStream, 1);
            writeShort(bStream, depth);
            writeInt(bStream, 0); // compression = none
            writeInt(bStream, 0); // image size
            writeInt(bStream, (2835));  // horizontal resolution
            writeInt(bStream, (2835));  // vertical resolution
            if (depth <= 8) {
                // Both the used and the important color counts are set to the palette length, and
                // then each entry is written as blue, green, red and a zero byte.
                writeInt(bStream, (paletteArray.length));
                writeInt(bStream, (paletteArray.length));
                // palette follows the header
                for (int i = 0; i < paletteArray.length; i++) {
                    writeByte(bStream, blue(paletteArray[i]));
                    writeByte(bStream, green(paletteArray[i]));
                    writeByte(bStream, red(paletteArray[i]));
                    writeByte(bStream, 0);
                }
                // the bitmap follows the palette
                if (maxBits() == depth) {
                    // At 8 bits the one-byte-per-pixel raster rows are copied directly; at 1 or 4
                    // bits they are packed first.
                    writeBitmapRows(bStream, img, depth);
                } else {
                    writePackedRows(bStream, img, depth);
                }
            } else {
                writeInt(bStream, 0);
                writeInt(bStream, 0);
                write24BitRows(bStream, img);
            }
        }
    }

    private void writeRleBmp(OutputStream bStream, RasterImage img)
            throws IOException {
        // The pixels are encoded first so that the compressed size can go into the header.
        ByteArrayOutputStream buf = encodeRleBmp(img);

        // BMP header code
        writeInt(bStream, 40);
        writeInt(bStream, img.m_nWidth);
        writeInt(bStream, img.m_nHeight);
        // planes
        writeShort(bStream, 1);
        // The header always declares 8 bits per pixel with RLE8 compression, because encodeRleRow
        // reads one byte per pixel.
        writeShort(bStream, 8);
        writeInt(bStream, 1); // compression = RLE
        writeInt(bStream, buf.size());
        writeInt(bStream, (2835)); // horizontal resolution
        writeInt(bStream, (2835)); // vertical resolution
        writeInt(bStream, (paletteArray.length));
        writeInt(bStream, (paletteArray.length));

        // Color table
        for (int i = 0; i < paletteArray.length; i++) {
            writeByte(bStream, blue(paletteArray[i]));
            writeByte(bStream, green(paletteArray[i]));
            writeByte(bStream, red(paletteArray[i]));
            writeByte(bStream, 0);
        }
        bStream.write(buf.toByteArray(), 0, buf.size());
    }


    // Number of equal bytes starting at i (at least 1).
    private static int runLength(byte[] buf, int i, int iMax) {
        // Counts equal bytes from i up to iMax inclusive. For example, bytes 5 5 5 7 from 0 with
        // iMax 3 give 3.
        int iCount = 1;
        byte b = buf[i++];
        while (i <= iMax && b == buf[i++]) {
            iCount++;
        }
        return iCount;
    }

    // Number of bytes starting at i before the next run of equal bytes.
    private static int literalLength(byte[] buf, int i, int iMax) {
        // Counts bytes before the next pair of equal neighbours. For example, 1 2 3 3 from 0 gives
        // 2, so 1 and 2 are written literally and the 3s as a run; with 1 2 3 and iMax 2 the end
        // is reached and 3 is returned.
        int iCount = 0;
        byte b = buf[i];
        while (i < iMax) {
            byte prev = b;
            i++;
            b = buf[i];
            if (prev == b) {
                return iCount;
            }
            iCount++;
        }
        return iCount + 1;
    }

    // Encodes one row in BMP RLE8; rows other than the one at offset 0 end with an end-of-line mark.
    private void encodeRleRow(ByteArrayOutputStream buf, byte[] pixels, int start, int count) throws IOException {
        // Every row except the one at offset 0 ends with an end-of-line mark. That row is written
        // last by encodeRleBmp, and it is followed by the end-of-bitmap mark instead.
        boolean endOfLine = start != 0;
        int max = start + count - 1;
        do {
            int runCount = runLength(pixels, start, max);
            if (runCount > 1) {
                byte b = pixels[start];
                // Runs longer than 255 are split into count and value pairs of 255. For example, a
                // run of 300 becomes (255, b) and then (45, b).
                for (; runCount > 255; runCount -= 255) {
                    writeByte(buf, 255);
                    writeByte(buf, b);
                    start += 255;
                }
                if (runCount > 0) {
                    writeByte(buf, runCount);
                    writeByte(buf, b);
                    start += runCount;
                }
            } else {
                int len = literalLength(pixels, start, max);
                // A count of 0 starts an escape in RLE8, and absolute mode needs at least 3 bytes.
                // One or two literal bytes are therefore written as runs of length 1.
                if (len <= 2) {
                    for (int j = 0; j < len; j++) {
                        writeByte(buf, 1);
                        writeByte(buf, pixels[start++]);
                    }
                } else {
                    // Long literals are sent in absolute chunks of 255 bytes. Each chunk has an
                    // odd length, so each gets one padding zero.
                    for (; len > 255; len -= 255) {
                        writeByte(buf, 0);
                        writeByte(buf, 255);
                        buf.write(pixels, start, 255);
                        writeByte(buf, 0);
                        start += 255;
                    }
                    if (len > 0) {
                        writeByte(buf, 0);
                        writeByte(buf, len);
                        buf.write(pixels, start, len);
                        // absolute runs are padded to an even length
                        if (len % 2 != 0) {
                            writeByte(buf, 0);
                        }
                        start += len;
                    }
                }
            }
        } while (start <= max);
        if (endOfLine) {
            writeByte(buf, 0);
            writeByte(buf, 0);
        }
    }

    private ByteArrayOutputStream encodeRleBmp(RasterImage img) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream(4096);
        // Rows are encoded bottom to top, matching the row order of uncompressed BMP data.
        for (int y = img.m_nHeight - 1; y >= 0; y--) {
            encodeRleRow(buf, img.m_bImage, y * img.m_nWidth, img.m_nWidth);
        }
        // end of bitmap
        writeByte(buf, 0);
        writeByte(buf, 1);
        return buf;
    }

    /**
     * ASCII85 encoder state shared across calls. bitBuffer collects up to four bytes big-endian,
     * bitCount holds how many bytes it contains, and columnCount tracks the output line length for
     * wrapping at 80 characters.
     */
    private long bitBuffer;
    private int bitCount;
    private int columnCount;
    private PngEncoder pngEncoder;
    private RleEncoder rleEncoder;

    private boolean isBackgroundPresent(RasterImage img) {
        // Checks whether any raster pixel shows the background, comparing opaque ARGB for true
        // color or the background's palette index for indexed rasters. Only then does
        // writeClipPath emit a clip.
        if (backgroundColor == null) {
            return false;
        }
        int len = img.m_nWidth * img.m_nHeight;

        int bc = backgroundColor.getRGB() | 0xFF000000;
        if (img.m_iImage != null) {
            for (int i = 0; i < len; i++) {
                if (img.m_iImage[i] == bc) {
                    return true;
                }
            }
        } else if (img.m_bImage != null) {
            int ix = backgroundIndex();
            if (ix < 0) {
                return false;
            }

            for (int i = 0; i < len; i++) {
                if ((img.m_bImage[i] & 0xFF) == ix) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds the palette entry equal to the opaque background color, or -1. The palette must
     * already be built by getRaster.
     */
    private int backgroundIndex() {
        if (backgroundColor == null) {
            return -1;
        } else {
            int bc = backgroundColor.getRGB() | 0xFF000000;
            for (int i = 0; i < paletteArray.length; i++) {
                if (paletteArray[i] == bc) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Extends a rectangle from earlier rows when it covers exactly the same span and ends at row
     * y. Otherwise it starts a new one-row rectangle, so vertically stacked identical spans become
     * one rectangle.
     */
    private static void addRect(Array aList, int y, int x1, int x2) {
        for (int i = aList.getSize() - 1; i >= 0; i--) {
            IntRect seg = (IntRect) aList.getObject(i);
            if (seg.bottom == y && seg.left == x1 && seg.right == x2) {
                // Same. Increase
                seg.bottom++;
                return;
            }
        }
        // Different. Add.
        aList.add(new IntRect(x1, y, x2, y + 1));
    }

    // Clips the PostScript output to the non-background pixels.
    private void writeClipPath(OutputStream stream, RasterImage img)
            throws IOException {
        // Clipping is only written when background pixels exist. Rectangles cover the runs of
        // non-background pixels in each row.
        if (!isBackgroundPresent(img)) {
            return;
        }
        Array aList = new Array(IntRect.class);

        // Create Rectangle Lists
        int ix = 0;
        if (img.m_iImage == null) {
            // Palletised
            int iTransp = backgroundIndex();
            for (int y = 0; y < img.m_nHeight; y++) {
                // bFirst means the current pixel is background. A span starts at the first
                // non-background pixel and ends at the next background pixel or at the row end.
                // For example, in row 0 of width 4, the pixels B X X B give the span from 1 to 3.
                boolean bFirst = (img.m_bImage[ix++] & 0xFF) == iTransp;
                int start = 0;

                for (int x = 1; x < img.m_nWidth; x++) {
                    if ((img.m_bImage[ix++] & 0xFF) == iTransp) {
                        if (!bFirst) {
                            addRect(aList, y, start, x);
                            bFirst = true;
                        }
                    } else if (bFirst) {
                        bFirst = false;
                        start = x;
                    }
                }
                if (!bFirst) {
                    addRect(aList, y, start, img.m_nWidth);
                }

            }

        } else {

            // True Color
            int transp = backgroundColor.getRGB() | 0xFF000000;
            for (int y = 0; y < img.m_nHeight; y++) {
                boolean bFirst = img.m_iImage[ix++] == transp;
                int start = 0;
                for (int x = 1; x < img.m_nWidth; x++) {
                    if (img.m_iImage[ix++] == transp) {
                        if (!bFirst) {
                            addRect(aList, y, start, x);
                            bFirst = true;
                        }
                    } else if (bFirst) {
                        bFirst = false;
                        start = x;
                    }
                }
                if (!bFirst) {
                    addRect(aList, y, start, img.m_nWidth);
                }
            }
        }

        writeString(stream, "newpath\n");

        int size = aList.getSize();
        // Coordinates are scaled to the unit square because writePsHeader has already scaled it to
        // the image size in points.
        double a = 1.0 / img.m_nWidth;
        double b = 1.0 / img.m_nHeight;
        for (int i = 0; i < size; i++) {
            IntRect seg = (IntRect) aList.getObject(i);

            double x1 = seg.left * a;
            double x2 = seg.right * a;
            // The y axis is flipped, since PostScript counts upward. For example, with a height of
            // 2, the rectangle with top 0 and bottom 1 gives y1 = 1.0 and y2 = 0.5, and a span
            // from 1 to 3 in width 4 gives x from 0.25 to 0.75.
            double y1 = (img.m_nHeight - seg.top) * b;
            double y2 = (img.m_nHeight - seg.bottom) * b;
            writeString(stream, x1 + " " + y2 + " moveto ");
            writeString(stream, x2 + " " + y2 + " lineto ");
            writeString(stream, x2 + " " + y1 + " lineto ");
            writeString(stream, x1 + " " + y1 + " lineto ");
            writeString(stream, x1 + " " + y2 + " lineto\n");

        }
        writeString(stream, "0 0 moveto\n" + "closepath\n" + "clip\n");
    }

    private int pixelAt(RasterImage img, int ix) {
        // Resolves a pixel to ARGB, reading int rasters directly and mapping byte rasters through
        // paletteArray.
        return img.m_iImage != null ? img.m_iImage[ix] : paletteArray[img.m_bImage[ix] & 0xFF];
    }

    private void writeRawPdf(OutputStream stream) throws IOException,
            CellException {
        // Writes red, green and blue bytes per pixel, rows top to bottom, with no header and no
        // padding: exactly width * height * 3 bytes.
        RasterImage img = getRaster();
        int ix = 0;
        for (int y = 0; y < img.m_nHeight; y++) {
            for (int x = 0; x < img.m_nWidth; x++) {
                int clr = pixelAt(img, ix++);
                writeByte(stream, red(clr));
                writeByte(stream, green(clr));
                writeByte(stream, blue(clr));
            }
        }
    }

    /**
     * Encodes any AWT image on its own, without render. It still sets width and height, which
     * buildRaster reads, and paletteArray as a side effect.
     */
    public byte[] encodePNG(java.awt.Image srcImg) {
        Image img = ChartRenderer.getJDKAdapter().getImage(srcImg);
        width = img.getWidth(null);
        height = img.getHeight(null);

        RasterImage raster;
        if (ChartRenderer.getJDKAdapter().isByteImage(img)) {
            raster = buildRaster(ChartRenderer.getJDKAdapter().getImagePalette(img), ChartRenderer.getJDKAdapter().getPixelBytes(
                    img));
        } else {
            int[] pixelInts = ChartRenderer.getJDKAdapter().getPixels(img);
            ColorTable colors = new ColorTable(null, true, false, true);
            int i = 0;
            // Colors are collected only until the count passes 256. More colors give a true-color
            // raster; otherwise every pixel is mapped to an index into the collected table.
            for (i = 0; i < pixelInts.length && colors.getSize() <= 256; i++) {
                colors.add(pixelInts[i]);
            }
            if (colors.getSize() > 256) {
                raster = buildDirectRaster(pixelInts);
            } else {
                raster = buildIndexedRaster(colors, pixelInts);
            }
        }

        return getPngEncoder().encode(raster);
    }

    // Captures the pixels of the original image for later encoding.
    private void updatePixels() {
        // Earlier captures are always discarded, so when keepSource is off nothing is captured and
        // getRaster returns the cached raster or null.
        pixelBytes = null;
        pixelInts = null;
        if (keepSource) {
            // With a color table the image was made indexed, so its byte indices are taken when
            // available, and int pixels serve as the fallback.
            if (colors != null) {
                pixelBytes = originalImage != null ? ChartRenderer.getJDKAdapter().getPixelBytes(originalImage) : null;
                if (pixelBytes == null) {
                    pixelInts = originalImage != null ? ChartRenderer.getJDKAdapter().getPixels(originalImage) : null;
                }
            } else {
                pixelInts = originalImage != null ? ChartRenderer.getJDKAdapter().getPixels(originalImage) : null;
            }
            if (pixelInts != null) {
                // Captured int pixels are forced opaque, so they compare equal to the opaque
                // palette entries and background values used elsewhere.
                for (int i = 0; i < pixelInts.length; i++) {
                    pixelInts[i] |= 0xFF000000;
                }
            }
        }
        if (destroyImage) {
            originalImage = null;
        }
    }

    /**
     * When set, the AWT image is released right after its pixels are captured, so getOriginalImage
     * then returns null.
     */
    public void setDestroyImage(boolean bSet) {
        destroyImage = bSet;
    }

    /**
     * Bits per PostScript sample. With packing, up to 2 palette entries give 1 bit, up to 4 give 2
     * and up to 16 give 4. Otherwise any palette of at most 256 entries gives 8, and no palette
     * gives 24.
     */
    private int getPsBits() {
        if (paletteArray != null) {
            if (packBits) {
                if (paletteArray.length <= 2) {
                    return 1;
                }
                if (paletteArray.length <= 4) {
                    return 2;
                }
                if (paletteArray.length <= 16) {
                    return 4;
                }
            }
            if (paletteArray.length <= 256) {
                return 8;
            }
        }
        return 24;
    }

    private static int scaleColor(int color, int destBits) {
        // Maps the 24-bit RGB value, as one number, linearly onto 0 to 2^destBits - 1. For
        // example, with 1 bit, 0x000000 gives 0 and 0xFFFFFF gives 1, while 0x800000 gives
        // 0.50000003 + 0.5, which truncates to 1.
        return (int) ((double) ((1 << destBits) - 1) * (color & 0xFFFFFF) / 16777215.0 + 0.5);
    }

    private static String formatDouble(double d) {
        String s = Double.toString(d);
        // use a dot as decimal separator
        int dot = s.lastIndexOf(',');
        if (dot >= 0) {
            s = s.substring(0, dot) + "." + s.substring(dot + 1);
        }
        return s;
    }

    private void writePsHeader(OutputStream bStream, RasterImage img, String type) throws IOException {
        writeString(bStream, type);

        // Converts pixels to points at 72 per inch. For example, 200 pixels at resX 96 give 150
        // points, which becomes the bounding box width after rounding.
        double w = img.m_nWidth * 72.0 / resX;
        double h = img.m_nHeight * 72.0 / resY;
        writeString(bStream, "%%BoundingBox: 0 0 " + ((int) (w + 0.5)) + " " + ((int) (h + 0.5)) + "\n"
                + "gsave\n" + formatDouble(w) + " " + formatDouble(h) + " scale\n");
        writeClipPath(bStream, img);
    }

    private void writeEpsImg(OutputStream bStream, RasterImage img) throws IOException {
        writePsHeader(bStream, img, "%!PS-Adobe-1.0 EPSF-1.2\n");

        // readhexstring fills this width-sized string once per call of the data procedure.
        writeString(bStream, "/picstr " + img.m_nWidth + " string def\n");
        int bits = getPsBits();

        // The image matrix maps a width by height sample grid with y flipped, so the first data
        // row is the top of the image. Samples are capped at 8 bits, because the 24-bit case
        // writes one scaled byte per pixel.
        writeString(bStream, img.m_nWidth + " " + img.m_nHeight + " "
                + (bits <= 8 ? bits : 8) + " ["
                + img.m_nWidth + " 0 0 -" + img.m_nHeight
                + " 0 " + img.m_nHeight + "]\n");
        writeString(bStream, "{currentfile picstr readhexstring pop}\n");
        writeString(bStream, "image\n");
        // True color writes one hex byte per pixel: the whole RGB value scaled to 8 bits, not
        // separate channels.
        if (bits == 24) {
            for (int y = 0; y < img.m_nHeight; y++) {
                int ix = y * img.m_nWidth;
                for (int x = 0; x < img.m_nWidth; x++) {
                    writeHexByte(bStream, scaleColor(img.m_iImage[ix++], 8));
                }
                bStream.write('\n');
            }
        } else {

            // Palette entries are scaled once to the sample depth, so each pixel only needs a
            // table lookup.
            int[] rgbScaled = new int[paletteArray.length];
            for (int i = 0; i < rgbScaled.length; i++) {
                rgbScaled[i] = scaleColor(paletteArray[i], bits);
            }

            if (bits == 8) {
                for (int y = 0; y < img.m_nHeight; y++) {
                    int ix = y * img.m_nWidth;
                    for (int x = 0; x < img.m_nWidth; x++) {
                        writeHexByte(bStream, rgbScaled[img.m_bImage[ix++] & 0xFF]);
                    }
                    bStream.write('\n');
                }
            } else {
                // Pack several scaled values into each byte
                int depth_complement = 8 - bits;
                // Scaled samples are packed most significant first, each row finishing its last
                // partial byte, then written as hex with one line per row.
                for (int y = 0; y < img.m_nHeight; y++) {
                    int ix = y * img.m_nWidth;
                    int i = depth_complement;
                    int value = 0;
                    for (int x = 0; x < img.m_nWidth; x++) {
                        value |= rgbScaled[img.m_bImage[ix++] & 0xFF] << i;
                        if (i == 0) {
                            i = depth_complement;
                            writeHexByte(bStream, value);
                            value = 0;
                        } else {
                            i -= bits;
                        }
                    }
                    if (i != depth_complement) {
                        writeHexByte(bStream, value);
                    }

                    bStream.write('\n');
                }
            }
        }

        writeString(bStream, "grestore\n");
    }

    // Collects bytes into groups of four for ASCII85 output.
    private void writeAscii85Byte(OutputStream stream, byte b) throws IOException {
        // Bytes fill bitBuffer from the most significant end. The fourth byte completes a 32-bit
        // group, which is written out before the count resets.
        long value = b & 0xFF;
        switch (bitCount) {
            case 0:
                bitBuffer = value << 24;
                bitCount = 1;
                break;
            case 1:
                bitBuffer |= value << 16;
                bitCount = 2;
                break;
            case 2:
                bitBuffer |= value << 8;
                bitCount = 3;
                break;
            case 3:
                bitBuffer |= value;
                writeAscii85Group(stream, bitBuffer);
                bitCount = 0;
                break;
        }
    }

    public void finishAscii85(OutputStream stream) throws IOException {
        // A partial group still in the buffer is flushed with its missing low bytes as zero, and
        // then the ASCII85 end marker "~>" is written.
        if (bitCount > 0) {
            writeAscii85Group(stream, bitBuffer);
            bitCount = 0;
        }
        writeAscii85Char(stream, '~');
        writeAscii85Char(stream, '>');
    }

    private void writeAscii85Group(OutputStream bStream, long buffer) throws IOException {
        // Splits the 32-bit group into five base-85 digits, with 52200625 = 85^4, 614125 = 85^3
        // and 7225 = 85^2, each offset by 33. For example, bytes 0 0 0 1 give four '!' characters
        // and then '"'.
        int x1 = (int) (buffer / 52200625 + 33);
        long rest = buffer % 52200625;
        int x2 = (int) (rest / 614125 + 33);
        rest = rest % 614125;
        int x3 = (int) (rest / 7225 + 33);
        rest = rest % 7225;
        int x4 = (int) (rest / 85 + 33);
        int x5 = (int) (rest % 85 + 33);

        // During a full group, bitCount is still 3 when writeAscii85Byte calls here, so an
        // all-zero group is written as the single character 'z'.
        if (bitCount >= 3 && x1 == 33 && x2 == 33 && x3 == 33 && x4 == 33
                && x5 == 33) {
            writeAscii85Char(bStream, 'z');
        } else {
            writeAscii85Char(bStream, x1);
            writeAscii85Char(bStream, x2);
            writeAscii85Char(bStream, x3);
            writeAscii85Char(bStream, x4);
            writeAscii85Char(bStream, x5);
        }
    }

    private void writeAscii85Char(OutputStream bStream, int x1) throws IOException {
        // Inserts a newline before the 81st character on a line. The newline is not counted, so
        // every line holds at most 80 encoded characters.
        if (columnCount >= 80) {
            columnCount = 0;
            writeByte(bStream, (byte) '\n');
        }
        columnCount++;
        writeByte(bStream, x1);
    }

    // Writes the bytes ASCII85 encoded, run length encoded first if RLE is set.
    private void writeAscii85Data(OutputStream stream, byte[] buffer, int start,
            int limit) throws IOException {
        // Resets the group buffer, so each call produces an independent ASCII85 stream ending in
        // "~>".
        bitCount = 0;
        bitBuffer = 0;
        int max = start + limit - 1;
        if (rle) {
            do {
                int runCount = runLength(buffer, start, max);
                // PostScript RunLengthDecode codes repeats as 257 - count followed by the byte, at
                // most 128 per pair. For example, a run of 300 becomes (129, b), (129, b) and then
                // (213, b) for the last 44.
                if (runCount > 1) {
                    byte b = buffer[start];
                    start += runCount;
                    for (; runCount > 128; runCount -= 128) {
                        writeAscii85Byte(stream, (byte) -127);
                        writeAscii85Byte(stream, b);
                    }
                    if (runCount > 0) {
                        writeAscii85Byte(stream, (byte) (257 - runCount));
                        writeAscii85Byte(stream, b);
                    }
                } else {
                    int len;
                    // Literals are coded as length - 1 followed by the bytes, at most 128 per
                    // chunk. For example, 3 literal bytes get the header 2.
                    for (len = literalLength(buffer, start, max); len > 128; len -= 128) {
                        writeAscii85Byte(stream, (byte) 127);
                        for (int i = 0; i < 128; i++) {
                            writeAscii85Byte(stream, buffer[start++]);
                        }
                    }
                    if (len > 0) {
                        writeAscii85Byte(stream, (byte) (len - 1));
                        for (int i = 0; i < len; i++) {
                            writeAscii85Byte(stream, buffer[start++]);
                        }
                    }
                }
            } while (start <= max);
            // The byte 128 marks the end of run-length data.
            writeAscii85Byte(stream, (byte) 0);
            writeAscii85Byte(stream, (byte) (128));
        } else {
            for (int i = start; i <= max; i++) {
                writeAscii85Byte(stream, buffer[i]);
            }
        }
        finishAscii85(stream);
    }

    /**
     * Writes the low byte of each char, so only single-byte characters come out as intended.
     */
    private static void writeString(OutputStream stream, String string) throws IOException {
        int n = string.length();
        for (int j = 0; j < n; j++) {
            stream.write(string.charAt(j));
        }
    }

    private void writePsPixels(OutputStream bStream, RasterImage img) throws IOException {
        // Line wrapping restarts with each image.
        columnCount = 0;
        writePsHeader(bStream, img, "%!PS-Adobe-2.0 EPSF-2.0\n");
        int bits = getPsBits();

        if (bits == 24) {
            // True color uses three per-row strings and colorimage with separate red, green and
            // blue sources. Each procedure opens a new ASCII85 filter on every call.
            writeString(bStream, "/redstring " + img.m_nWidth + " string def\n"
                    + "/greenstring " + img.m_nWidth + " string def\n"
                    + "/bluestring " + img.m_nWidth + " string def\n");
            writeString(bStream, img.m_nWidth + " " + img.m_nHeight + " 8 ["
                    + img.m_nWidth + " 0 0 -" + img.m_nHeight
                    + " 0 " + img.m_nHeight + "]\n"
                    + "{currentfile /ASCII85Decode filter" + (rle ? " /RunLengthDecode filter" : "") + " redstring readstring pop}\n"
                    + "{currentfile /ASCII85Decode filter" + (rle ? " /RunLengthDecode filter" : "") + " greenstring readstring pop}\n"
                    + "{currentfile /ASCII85Decode filter" + (rle ? " /RunLengthDecode filter" : "") + " bluestring readstring pop}\n"
                    + "true 3 colorimage\n");
            byte[] r = new byte[img.m_nWidth];
            byte[] g = new byte[img.m_nWidth];
            byte[] b = new byte[img.m_nWidth];
            int ix = 0, clr;
            for (int y = 0; y < img.m_nHeight; y++) {
                for (int x = 0; x < img.m_nWidth; x++) {
                    clr = img.m_iImage[ix++];
                    r[x] = (byte) red(clr);
                    g[x] = (byte) green(clr);
                    b[x] = (byte) blue(clr);
                }

                // Every row writes three separately terminated ASCII85 streams, one per channel,
                // matching the three procedures that colorimage calls in turn for each row.
                writeAscii85Data(bStream, r, 0, r.length);
                writeAscii85Data(bStream, g, 0, r.length);
                writeAscii85Data(bStream, b, 0, r.length);
            }
        } else {
            // The indexed color space is declared with 2^bits entries. Entries beyond the palette
            // are filled with white, and entries are separated by spaces with a newline after
            // every tenth.
            writeString(bStream, "[/Indexed /DeviceRGB "
                    + ((1 << bits) - 1) + "\n" + " <");
            for (int i = 0; i < (1 << bits); i++) {
                if (i != 0) {
                    bStream.write(i % 10 != 0 ? ' ' : '\n');
                }

                if (i < paletteArray.length) {
                    int clr = paletteArray[i];
                    writeHexByte(bStream, red(clr));
                    writeHexByte(bStream, green(clr));
                    writeHexByte(bStream, blue(clr));
                } else {
                    // fill the rest of the palette with white
                    writeHexByte(bStream, 255);
                    writeHexByte(bStream, 255);
                    writeHexByte(bStream, 255);
                }
            }
            writeString(bStream, ">\n] setcolorspace\n<<\n");
            writeString(bStream, "/ImageType 1\n");
            writeString(bStream, "/Width " + img.m_nWidth + "\n");
            writeString(bStream, "/Height " + img.m_nHeight + "\n");
            writeString(bStream, "/BitsPerComponent " + bits + "\n");
            writeString(bStream, "/MultipleDataSources false\n");
            // The decode range maps sample values directly to palette indices.
            writeString(bStream, "/Decode [0 " + ((1 << bits) - 1) + "]\n");
            writeString(bStream, "/ImageMatrix [" + img.m_nWidth + " 0 0 -"
                    + img.m_nHeight + " 0 " + img.m_nHeight + "]\n");
            writeString(bStream, "/DataSource currentfile /ASCII85Decode filter");
            if (rle) {
                writeString(bStream, " /RunLengthDecode filter");
            }
            writeString(bStream, "\n" + ">>\n" + "image\n");
            if (bits == 8) {
                writeAscii85Data(bStream, img.m_bImage, 0, img.m_nWidth * img.m_nHeight);
            } else {
                // Rows are packed most significant first and padded to whole bytes. For example, 2
                // bits and width 5 give 4 samples per byte and 2 bytes per row.
                int d = 8 / bits;
                int rowSize = img.m_nWidth / d;
                if (img.m_nWidth % d != 0) {
                    rowSize = rowSize + 1;
                }
                byte[] buf = new byte[rowSize * img.m_nHeight];
                int srci = 0;
                int dsti = 0;

                for (int y = 0; y < img.m_nHeight; y++) {
                    int i = 8 - bits;
                    int val = 0;
                    for (int x = 0; x < img.m_nWidth; x++) {
                        val |= (img.m_bImage[srci++] & 0xFF) << i;
                        if (i == 0) {
                            buf[dsti++] = (byte) val;
                            val = 0;
                            i = 8 - bits;
                        } else {
                            i -= bits;
                        }
                    }
                    if (i != 8 - bits) {
                        buf[dsti++] = (byte) val;
                    }
                }
                writeAscii85Data(bStream, buf, 0, buf.length);
            }
        }
        writeString(bStream, "\ngrestore\n");
    }

    private void writeHexByte(OutputStream bStream, int c) throws IOException {
        // Writes two uppercase hex digits, high nibble first. Values must lie between 0 and 255.
        bStream.write(hexDigits[(c >> 4)]);
        bStream.write(hexDigits[(c % 16)]);
    }

    private void writePsPos(OutputStream stream, RasterImage img) throws IOException {
        // Uses the same output as EPSIMG2, so EPSIMG3 differs only in name.
        writePsPixels(stream, img);
    }

    /**
     * @return PngEncoder
     */
    private PngEncoder getPngEncoder() {
        // The PNG and RLE encoders are created on first use and then reused for every later image.
        if (pngEncoder == null) {
            pngEncoder = new PngEncoder();
        }
        return pngEncoder;
    }

    private RleEncoder getRleEncoder() {
        if (rleEncoder == null) {
            rleEncoder = new RleEncoder();
        }
        return rleEncoder;
    }

    // Collects the distinct colors of an image and maps each color to an index.
    private static class ColorIndex {

        /**
         * colors holds the distinct colors in first-seen order along with their frequencies, and
         * index looks each color up by value.
         */
        private final ColorTable colors;
        private final ObjectIndex index;
        private final PixelItem obPixelItem;

        private ColorIndex() {
            colors = new ColorTable(null, false, false, true);
            index = new ObjectIndex(PixelItem.class);
            // A single probe item is reused for each lookup; a new item is only created when a
            // color is seen for the first time.
            obPixelItem = new PixelItem(-1, -1);
        }

        private static class PixelItem extends SortableItem {

            private PixelItem(int pValue, int iIndex) {
                this.value = pValue;
                this.index = iIndex;
            }

            private int value;
            private final int index;

            @Override
            public final int compare(CopySource anObject, CompareContext pColl) {
                // Orders items by the signed int color value, which is the ordering the index
                // search relies on.
                int p = ((PixelItem) anObject).value;
                if (value == p) {
                    return 0;
                } else {
                    return value < p ? -1 : 1;
                }
            }

            private int getIndex() {
                return index;
            }

            private void setValue(int pValue) {
                value = pValue;
            }
        }

        /**
         * Maps a color to a sequential index
         */
        private int colorToIndex(int p) {
            // A known color returns its stored index and increases its frequency, which
            // reduceColors later uses to weight merges. A new color is appended to the table and
            // indexed under the position that add returns.
            obPixelItem.setValue(p);
            int a = index.findItem(obPixelItem);
            int retVal;
            if (a >= 0) {
                retVal = ((PixelItem) index.getObjectFast(a)).getIndex();
                colors.increaseFrequency(retVal);
            } else {
                retVal = colors.add(p);
                index.addItem(new PixelItem(p, retVal));
            }
            return retVal;
        }

        private ColorTable getColors() {
            return colors;
        }

        private int colorCount() {
            return colors.getSize();
        }
    }

}// class ImageEncoder
