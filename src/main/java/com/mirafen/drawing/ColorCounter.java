/*
 * The base class's drawing calls land here, and none of them draws anything. Fills record the
 * brush's fill color, outlines and lines the pen's color, text the font's color, and images and
 * icons every visible pixel. All of these go through countRGB into one list of distinct opaque
 * colors, each with a frequency. Clip, transform, opacity and antialiasing are only stored and
 * handed back, so callers that save and restore them work unchanged. Text measurement comes from
 * AWT font metrics on a private 1×1 image, with the size derived from the current font.
 */
package com.mirafen.drawing;

import colors.ColorList;
import com.mirafen.paint.Bounds;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.Font;
import com.mirafen.paint.IconData;
import com.mirafen.paint.ImageData;
import com.mirafen.paint.IntRect;
import com.mirafen.paint.Palette;
import com.mirafen.paint.PolyPath;
import com.mirafen.paint.TransformMatrix;
import com.mirafen.util.CellGroup;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A device context that paints nothing and counts the colors that a drawing would paint: each
 * outline adds the pen's color, each fill the brush's colors, each text the font's color, and
 * each image the colors of its pixels. An image encoder draws a chart into it first to build the
 * palette of an indexed image. Text is measured with the font's metrics, as a screen would.
 */
public class ColorCounter extends DeviceContextBase
{
    /**
     * Holds every color counted so far, with its frequency; getColors hands out this same list, so
     * later drawing keeps adding to it.
     */
    private final ColorList colors = new ColorList(null, true, false, true);

    /**
     * Null means pen and brush colors are taken as RGB already, keeping only their low 24 bits.
     */
    private Palette palette;

    private boolean doTextLayout = true;

    private final Graphics2D metrics;

    private Font font;

    /**
     * Percent applied to the font size in fontMetrics; setFnt turns a non-positive scale into 100.
     */
    private int fontScale = 100;

    /**
     * Dots per inch in fontMetrics, where 72 of them make a point; setFnt turns a non-positive
     * value into 96.
     */
    private int fontRes = 96;

    private TransformMatrix transform = new TransformMatrix();

    private float opacity = 1f;

    private short antialiasing;

    /**
     * Starts at half the int range in width and height, so the clip covers any drawing at the
     * origin without the right or bottom edge overflowing. No drawing call consults it; it only
     * answers getClipBounds and the save and restore stack.
     */
    private final Bounds clip = new Bounds(0, 0, Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);

    private final Deque<Bounds> savedClips = new ArrayDeque<Bounds>();

    public ColorCounter(CellGroup group)
    {
        init(null, null, null, false, group);
        // Used only for font metrics and as the object getGraphics returns; no drawing reaches it.
        metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
    }

    /** With text layout off, text only adds its color and is measured without wrapping work. */
    public void setDoTextLayout(boolean doTextLayout)
    {
        this.doTextLayout = doTextLayout;
    }

    public boolean isDoTextLayout()
    {
        return doTextLayout;
    }

    /** The palette that turns palette indexes into the colors counted. */
    public void setCountColors(Palette palette)
    {
        this.palette = palette;
    }

    /** The colors painted so far, each once, as 0xAARRGGBB with full alpha. */
    public ColorList getColors()
    {
        // Shrunk before it is handed out; the caller gets the counter's own list, not a copy.
        colors.shrink();
        return colors;
    }

    private void count(int color)
    {
        // Example: with no palette, 0x12345678 counts as 0x345678, which countRGB stores as
        // 0xFF345678. With a palette, the value is an index that the palette maps to RGB.
        countRGB(palette != null ? palette.getRGB(color) : color & 0x00FFFFFF);
    }

    private void countRGB(int rgb)
    {
        // Alpha is forced to full, so the same RGB found again only raises its frequency and is
        // never added twice.
        int pos = colors.find(0xFF000000 | rgb);
        if (pos >= 0)
            colors.increaseFrequency(pos);
        else
            colors.add(0xFF000000 | rgb);
    }

    private void countPen()
    {
        // A missing or null pen paints no outline, so it adds no color.
        if (m_curPen != null && !m_curPen.isNull())
            count(m_curPen.getColor());
    }

    private void countFill()
    {
        // A missing or hollow brush fills nothing, so it adds no color.
        if (m_curBrush == null || m_curBrush.isHollow())
            return;
        count(m_curBrush.getFillColor());
    }

    private void countText()
    {
        // A font given through setFnt wins over the base class's current font. Its color is
        // already RGB and never passes through the palette.
        Font f = font != null ? font : m_curFont;
        if (f != null && f.getColor() != null)
            countRGB(f.getColor().getRGB() & 0x00FFFFFF);
    }

    /**
     * Mode changes alter no color that is counted, so they are ignored.
     */
    @Override public void setXORMode() { }

    @Override public void setPaintMode() { }

    /**
     * Geometry is ignored: every fill counts the brush once and every frame or line counts the pen
     * once, wherever it lies.
     */
    @Override public void fillRect(int left, int top, int width, int height) { countFill(); }

    @Override public void fillRect(int left, int top, int width, int height, int arcWidth, int arcHeight) { countFill(); }

    @Override public void frameRect(int left, int top, int width, int height) { countPen(); }

    @Override public void fillArc(int left, int top, int width, int height, int start, int end) { countFill(); }

    @Override public void frameArc(int left, int top, int width, int height, int start, int end) { countPen(); }

    @Override public void fillOval(int left, int top, int width, int height) { countFill(); }

    @Override public void frameOval(int left, int top, int width, int height) { countPen(); }

    @Override public void fillPolygon(int[] xs, int[] ys, int offset, int count) { countFill(); }

    @Override public void fillPolygon(PolyPath points) { countFill(); }

    @Override public void framePolygon(PolyPath points) { countPen(); }

    @Override public void line(int startX, int startY, int endX, int endY) { countPen(); }

    @Override public void polyLine(int[] xs, int[] ys, int count) { countPen(); }

    @Override public void drawText(char[] text, int offset, int length, int left, int top) { countText(); }

    @Override public void drawText(char[] str, int offset, int length, int x, int y, double rotation) { countText(); }

    /**
     * Copying an area moves pixels already painted, so it brings in no new color.
     */
    @Override public void copyArea(int x0, int y0, int x1, int y1, int left, int top) { }

    /** Counts the colors of the image's pixels. */
    @Override
    public void drawImage(ImageData image, IntRect rect)
    {
        if (image != null)
            countPixels(image.getImage());
    }

    /** Counts the colors of the icon's pixels, as an image's. */
    @Override
    public void drawIcon(IconData icon, int x, int y)
    {
        if (icon != null)
            countPixels(icon.getImage());
    }

    private void countPixels(java.awt.Image img)
    {
        if (img == null)
            return;
        int w = img.getWidth(null);
        int h = img.getHeight(null);
        if (w <= 0 || h <= 0)
            return;
        // Redrawing into an ARGB buffer gives one getRGB form for any source image type. An image
        // whose size is not yet known (negative) or is empty was skipped above.
        BufferedImage buf = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = buf.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int argb = buf.getRGB(x, y);
                // Fully transparent pixels add nothing. Any other pixel counts its RGB with the
                // alpha dropped, so 0x80FF0000 counts as 0xFF0000.
                if ((argb >>> 24) != 0)
                    countRGB(argb & 0x00FFFFFF);
            }
    }

    @Override
    public void setClipRect(int left, int top, int width, int height)
    {
        clip.x = left;
        clip.y = top;
        clip.width = width;
        clip.height = height;
    }

    @Override public Bounds getClipBounds() { return new Bounds(clip); }

    @Override public void saveClipArea() { savedClips.push(new Bounds(clip)); }

    @Override
    public void restoreClipArea()
    {
        // A restore with nothing saved leaves the clip as it is.
        if (!savedClips.isEmpty()) {
            Bounds b = savedClips.pop();
            setClipRect(b.x, b.y, b.width, b.height);
        }
    }

    /** Narrows the clip to the bounds of the polygon, as a painting device clips to it. */
    @Override
    public void clip(int[] xs, int[] ys, int count)
    {
        java.awt.Rectangle p = new java.awt.Polygon(xs, ys, count).getBounds();
        Bounds r = new Bounds(clip);
        // When the polygon's bounding box misses the clip, the clip becomes the empty rectangle
        // 0,0,0,0.
        if (!r.intersection(new Bounds(p.x, p.y, p.width, p.height)))
            r.setBounds(0, 0, 0, 0);
        setClipRect(r.x, r.y, r.width, r.height);
    }

    private java.awt.FontMetrics fontMetrics()
    {
        Font f = font != null ? font : m_curFont;
        String name = f != null && f.getName() != null ? f.getName() : "SansSerif";
        // Without a font, or with a non-positive height, it measures as SansSerif at 200 twips.
        int twips = f != null && f.getHeight() > 0 ? f.getHeight() : 200;
        int style = (f != null && f.getBold() ? java.awt.Font.BOLD : 0) | (f != null && f.getItalic() ? java.awt.Font.ITALIC : 0);
        // Twips over 20 give points, times dpi over 72 give pixels, times the scale percent: 200
        // twips at 96 dpi and 100% give 10 pt, about 13.33 pixels. Fractional sizes survive
        // through deriveFont, and sizes below 1 are raised to 1.
        float size = twips / 20f * fontRes / 72f * fontScale / 100f;
        return metrics.getFontMetrics(new java.awt.Font(name, style, 1).deriveFont(Math.max(1f, size)));
    }

    @Override public int getAverageCharWidth() { return fontMetrics().charWidth('x'); }

    @Override public int getTextWidth(String text) { return fontMetrics().stringWidth(text); }

    @Override public int getTextWidth(char[] characters, int offset, int length) { return fontMetrics().charsWidth(characters, offset, length); }

    @Override
    public int getTextWidthWithRotation(char[] characters, int offset, int length, int angle)
    {
        double w = getTextWidth(characters, offset, length);
        double h = getTextHeight();
        // The angle is in tenths of a degree.
        double a = Math.toRadians(angle / 10.0);
        // Width of the box around the rotated text: 100 wide and 20 high at 900 (90°) gives about
        // 0×100 + 1×20 = 20.
        return (int) Math.round(Math.abs(w * Math.cos(a)) + Math.abs(h * Math.sin(a)));
    }

    @Override public int getTextWidth(char character) { return fontMetrics().charWidth(character); }

    @Override public int getTextHeight() { return fontMetrics().getHeight(); }

    @Override public int getTextAscent() { return fontMetrics().getAscent(); }

    @Override public int getTextDescent() { return fontMetrics().getDescent(); }

    @Override public int getLeading() { return fontMetrics().getLeading(); }

    @Override public Object getGraphics() { return metrics; }

    @Override
    public void setFnt(Font font, int scale, int fontRes)
    {
        this.font = font;
        this.fontScale = scale > 0 ? scale : 100;
        this.fontRes = fontRes > 0 ? fontRes : 96;
    }

    /** Drawing into a buffer counts into this counter as well. */
    @Override public DeviceContextBase createBufferedImageDC() { return this; }

    @Override public TransformMatrix getTransform() { return transform; }

    @Override
    public TransformMatrix setTransform(TransformMatrix matrix)
    {
        TransformMatrix old = transform;
        // A null matrix is replaced by a new TransformMatrix, so getTransform never returns null.
        // The previous one goes back to the caller for restoring.
        transform = matrix != null ? matrix : new TransformMatrix();
        return old;
    }

    @Override public float getOpacity() { return opacity; }

    @Override
    public float setOpacity(float value)
    {
        float old = opacity;
        opacity = value;
        return old;
    }

    @Override public short getAntialiasing() { return antialiasing; }

    @Override
    public short setAntialiasing(short value)
    {
        short old = antialiasing;
        antialiasing = value;
        return old;
    }
}
