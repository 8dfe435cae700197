package app.sheet.ui;

import app.peer.BaseControlAdapter;

import com.mirafen.drawing.PaintContext;
import com.mirafen.drawing.ShapeGeometry;
import com.mirafen.mvc.ViewAdapter;
import com.mirafen.paint.Brush;
import com.mirafen.paint.Bounds;
import com.mirafen.paint.PolyPath;
import com.mirafen.paint.TransformMatrix;
import com.mirafen.paint.ScreenPreferences;
import com.mirafen.paint.ImageData;
import com.mirafen.paint.IconData;
import com.mirafen.paint.LineText;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.Font;
import com.mirafen.paint.IntRect;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.StringList;
import com.mirafen.util.LocaleLookup;
import com.mirafen.util.CellGroup;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.PrintGraphics;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Locale;

/**
 * Implementation of {@link PaintContext} for the AWT package by way of Swing objects.
 */
public class AwtDrawContext extends PaintContext {

  /**
   * Component this paint context is associated with.
   */
  private Component                    component;

  /**
   * The graphics object this paint context paints with.
   */
  private Graphics2D                   graphics;
  private FontCache                    fontCache;

  /**
   * The Java object that wraps a 2D transform.
   */
  private TransformWrapper             transformWrapper;

  /**
   * True between setXORMode and setPaintMode; colour changes are ignored meanwhile.
   */
  private boolean                      xorMode;
  /**
   * Set by setXORMode; tells setPaintMode to restore xorBrush.
   */
  private boolean                      blackPending;

  private int                          textureWidth;
  private int                          textureHeight;
  private int                          clipDepth;
  private float                        opacity;
  private String                       textureName = null;
  private StringBuffer                 rotatedText;

  private static String                sampleText  = "AaBbCcDdEeFfGgHhIiJjKkLlMnOoPpQqRrTtWwXxYyZz";

  /**
   * Brush saved when entering XOR mode, restored by {@link #setPaintMode()}.
   */
  private Brush                        xorBrush;

  private Arc2D.Double                 pieArc;

  private Image                        textureImage;
  private LineText                           lineText;

  /**
   * Reusable bounds buffer.
   */
  private Bounds                           boundsBuffer;

  private CharBuffer                   charBuffer;

  private IntRect                           scratchRect;

  private Shape[]                      clipStack;
  private Composite[]                  alphaComposites;
  private BufferedImage                scratchImage;
  Point2D.Double                       scratchPoint;
  private int[]                        xBuffer;
  private int[]                        yBuffer;
  private int                          ascent;
  private int                          descent;
  private int                          lineHeight;
  private FontMetrics                  metrics;

  private int                          uiLocaleId;
  private String                       serifPrimary;
  private String                       serifFallback;
  private String                       sansPrimary;
  private String                       sansFallback;
  private StringList                           m_fontNames;

  /**
   * Colour index used for the XOR fill of non-texture brushes; the adapter may replace it in init.
   */
  private int                          selLineColor = 4;

  public AwtDrawContext() {
    this.opacity = 1;
    textureName = null;
    this.lineText = new LineText();
    this.boundsBuffer = new Bounds();
    this.charBuffer = new CharBuffer();
    this.scratchRect = new IntRect();
    // Room for 8 nested clip saves.
    this.clipStack = new Shape[8];
    // One cached composite per hundredth of opacity, covering 0.00 to 1.00.
    this.alphaComposites = new Composite[101];
    this.scratchPoint = new Point2D.Double();
    uiLocaleId = -1;
    this.serifPrimary = null;
    this.serifFallback = null;
    this.sansPrimary = null;
    this.sansFallback = null;
    this.m_fontNames = null;
  }

  /**
   * Copies a rectangle of the underlying image to another location.
   */
  @Override
  public void copyArea(int x, int xOffset, int nXExt, int nYExt, int left, int mark) {
    this.graphics.copyArea(x, xOffset, nXExt, nYExt, left, mark);
  }

  @Override
  public DeviceContextBase createBufferedImageDC() {
    Graphics2D canvasGraphics;
    AwtDrawContext result = null;
    BufferedImage canvasImage;

    // A 1 x 1 image is enough, because the returned context is used for its graphics state, not
    // its pixels.
    canvasImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
    canvasGraphics = canvasImage.createGraphics();
    if (canvasGraphics != null) {
      result = new AwtDrawContext();
      // The printing flag passed here goes to super.init. init then recomputes printing from the
      // graphics type, so this image context ends up non-printing.
      result.init(this.component, canvasGraphics, this.m_Adapter, true, this.m_Adapter.getGroup());
    }

    return result;
  }

  @Override
  public void dispose() {
    super.dispose();

    this.component = null;
    // The graphics is disposed only when the base class says this context owns it. The reference
    // is dropped either way.
    if (this.graphics != null) {
      if (this.m_bDisposeOfGraphics) {
        this.graphics.dispose();
      }
      this.graphics = null;
    }
  }

  @Override
  public void drawText(char[] chars, int startIndex, int charCount, int x, int y) {
    long complexFormat = 0;
    // flag 4 enables complex text formatting
    if (((m_iFlags & 4) != 0) && m_nFinalRendering == 0) {
      complexFormat = getComplexFormatting(chars, startIndex, charCount);
      if (complexFormat != 0) {
        // need to take care of buffering
        this.charBuffer.makeSize(charCount);
        System.arraycopy(chars, startIndex, this.charBuffer.m_chars, 0, charCount);
        FontMetrics fontMetrics = this.graphics.getFontMetrics();

        // Converts the baseline y to the top of the text box. The box is as wide as the characters
        // and one font height tall.
        y = y - fontMetrics.getAscent();
        this.scratchRect.set(x, y, x + fontMetrics.charsWidth(this.charBuffer.m_chars, 0, charCount), y
            + fontMetrics
            .getHeight());

        drawText(this.charBuffer, this.scratchRect, complexFormat | 1L | 0x10L | 0x80L);
        return;
      }
    }

    applyTextColor();
    this.graphics.drawChars(chars, startIndex, charCount, x, y);
  }

  @Override
  public void drawText(char[] chars, int startIndex, int charCount, int x, int y, double angle) {
    long complexFormat = 0;

    if (((m_iFlags & 4) != 0) && m_nFinalRendering == 0) {
      complexFormat = getComplexFormatting(chars, startIndex, charCount);
      if (complexFormat != 0) {
        // need to take care of buffering
        this.charBuffer.makeSize(charCount);
        System.arraycopy(chars, startIndex, this.charBuffer.m_chars, 0, charCount);

        this.scratchRect.set(x, y, x, y);
        this.lineText.getCharBuffer().copy(this.charBuffer);
        // The angle in radians becomes whole degrees, truncated. For example, PI/2 gives 90.
        this.lineText.getStyle().setOrientationValue((int) (angle * 180.0 / Math.PI));
        // The text is drawn twice, with the same rectangle and formatting, differing only in the
        // 0xa00 bits.
        drawText(this.lineText, this.scratchRect, 0xa00L | complexFormat | 0x91L);
        drawText(this.lineText, this.scratchRect, complexFormat | 0x91L);
        return;
      }
    }

    // The transform is restored afterwards, so the translation and rotation affect only this
    // string.
    AffineTransform saveAT = new AffineTransform(this.graphics.getTransform());
    AffineTransform rotateAT = new AffineTransform();

    rotateAT.setToTranslation(x, y);
    this.graphics.transform(rotateAT);
    rotateAT.setToRotation(angle);
    this.graphics.transform(rotateAT);
    // The recursive call checks the flags again, but the characters have no complex formatting, so
    // it draws plainly.
    drawText(chars, startIndex, charCount, 0, 0);
    graphics.setTransform(saveAT);
  }

  @Override
  public void fillArc(int x, int y, int nXRad, int nYRad, int nQuadrant, int nAngle) {
    if (!this.m_curBrush.isHollow()) {
      applyFillPaint(x, y, x + nXRad, y + nYRad);
      this.graphics.fillArc(x, y, nXRad - 1, nYRad - 1, nQuadrant, nAngle);
    }
  }

  @Override
  public void fillPieSlice(double x, double y, double nXRad, double nYRad, double nQuadrant, double nAngle) {
    if (!this.m_curBrush.isHollow()) {
      if (this.pieArc == null) {
        this.pieArc = new Arc2D.Double();
      }
      applyFillPaint(x, y, x + nXRad, y + nYRad);
      this.pieArc.setArc(x, y, nXRad, nYRad, nQuadrant, nAngle, Arc2D.PIE);
      this.graphics.fill(this.pieArc);
    }
  }

  @Override
  public void fillOval(int x, int y, int nXRad, int nYRad) {
    if (!this.m_curBrush.isHollow()) {
      applyFillPaint(x, y, x + nXRad, y + nYRad);
      this.graphics.fillOval(x, y, nXRad - 1, nYRad - 1);
    }
  }

  @Override
  public void fillPolygon(PolyPath polyPath) {
    if (!this.m_curBrush.isHollow()) {
      Bounds bounds = polyPath.getBounds();
      applyFillPaint(
        bounds.x, bounds.y,
        bounds.x + bounds.width, bounds.y + bounds.height);

      this.graphics.fillPolygon(polyPath.xpoints, polyPath.ypoints, polyPath.npoints);
    }
  }

  @Override
  public void fillPolygon(int[] xPoints, int[] yPoints, int startIndex, int count) {
    if (!this.m_curBrush.isHollow()) {
      // A non-zero start is copied to the front of reusable buffers, because Graphics.fillPolygon
      // always reads from index 0. The buffers are grown to twice the count to limit reallocation.
      if (startIndex > 0) {
        if (this.xBuffer == null || this.xBuffer.length < count) {
          this.xBuffer = new int[count * 2];
          this.yBuffer = new int[count * 2];

        }
        System.arraycopy(xPoints, startIndex, this.xBuffer, 0, count);
        System.arraycopy(yPoints, startIndex, this.yBuffer, 0, count);
        fillPolygon(this.xBuffer, this.yBuffer, 0, count);
      } else {
        // Needs count >= 1, because the first point is read before the loop. The bounds are used
        // only to place the fill paint.
        int minX = xPoints[startIndex];
        int minY = yPoints[startIndex];
        int maxX = minX;
        int maxY = minY;
        for (int i = 1; i < count; i++) {
          int point0 = xPoints[startIndex + i];
          int point1 = yPoints[startIndex + i];
          minX = Math.min(minX, point0);
          maxX = Math.max(maxX, point0);
          minY = Math.min(minY, point1);
          maxY = Math.max(maxY, point1);
        }
        applyFillPaint(minX, minY, maxX, maxY);
        this.graphics.fillPolygon(xPoints, yPoints, count);
      }
    }
  }

  @Override
  public void fillRect(int x, int y, int width, int height) {
    boolean needsFill = !this.m_curBrush.isHollow();
    if (needsFill) {
      applyFillPaint(x, y, x + width, y + height);
    }
    // In XOR mode the rectangle is filled even with a hollow brush, using the XOR colour.
    if (this.xorMode || needsFill) {
      this.graphics.fillRect(x, y, width, height);
    }
  }

  @Override
  public void fillRect(int x1, int y1, int x2, int y2, int horizCount, int vertCount) {
    int i;
    int j;
    int originalY;
    int y;
    int x;
    int vstep;
    int hstep;
    int w;
    int h;
    int wskip;
    int hskip;

    // The plain path is taken for any non-texture brush, or when both counts are non-positive. So
    // the tiled branch always has at least one positive count. Corners are normalized here because
    // fillRect takes a width and height.
    if (!this.m_curBrush.isNamedTexture() || (horizCount <= 0 && vertCount <= 0)) {
      // NOTE: standard Java fill
      if (x1 > x2) {
        i = x1;
        x1 = x2;
        x2 = i;
      }
      if (y1 > y2) {
        i = y1;
        y1 = y2;
        y2 = i;
      }
      fillRect(x1, y1, x2 - x1, y2 - y1);
    } else {
      Brush b = (Brush) this.m_curBrush;
      w = Math.abs(x2 - x1);
      h = Math.abs(y2 - y1);
      wskip = this.textureWidth;
      hskip = this.textureHeight;

      // The texture is reloaded only when the brush's texture name changes. The tile size and the
      // image drawn both come from the paint provider's image.
      if (this.textureName == null || !this.textureName.equals(b.getTextureName())) {
        BufferedImage bufferedImage = ((TexturePaint) paintProvider()
          .getPaint(this, b, x1, y1, x2, y2))
          .getImage();

        this.textureName = b.getTextureName();
        wskip = this.textureWidth = bufferedImage.getWidth();
        hskip = this.textureHeight = bufferedImage.getHeight();
        this.textureImage = bufferedImage;
      }

      // Scale factors make the given tile counts fill the box. For example, w = 200, horizCount =
      // 2 and a 50 px texture give hs = 2.0, so tiles are 100 px wide. A zero count takes the
      // other axis's scale, and its count is rounded up. For example, h = 130 and a 40 px texture
      // at vs = 2.0 give 1.625, which becomes 2 rows.
      double hs = horizCount <= 0 ? 1.0 : w / (double) (horizCount * wskip);
      double vs = vertCount <= 0 ? 1.0 : h / (double) (vertCount * hskip);

      // calculate scale factors
      if (horizCount <= 0) {
        hs = vs;
        horizCount = (int) (w / (wskip * hs) + 0.99999999999);
      }

      if (vertCount <= 0) {
        vs = hs;
        vertCount = (int) (h / (hskip * vs) + 0.99999999999);
      }

      wskip = (int) (wskip * hs + 0.5);
      hskip = (int) (hskip * vs + 0.5);

      // The clip limits the last row and column, which may overhang the box, to the box itself.
      saveClipArea();
      setClipRect(Math.min(x1, x2), Math.min(y1, y2), w, h);

      // If a corner is reversed, tiling starts one tile before x1 or y1 and steps backward.
      if (x1 > x2) {
        x = x1 - wskip;
        hstep = -wskip;
      } else {
        x = x1;
        hstep = wskip;
      }

      if (y1 > y2) {
        y = y1 - hskip;
        vstep = -hskip;
      } else {
        y = y1;
        vstep = hskip;
      }
      originalY = y;

      for (; horizCount != 0; horizCount--) {
        for (j = 0; j < vertCount; j++) {
          this.graphics.drawImage(this.textureImage, x, y, wskip, hskip, this.component);
          y += vstep; // move down
        }
        x += hstep; // next column
        y = originalY; // start from top
      }
      restoreClipArea();
    }
  }

  @Override
  public void frameArc(int x, int y, int nXRad, int nYRad, int nQuadrant, int nAngle) {
    if (!this.m_curPen.isNull()) {
      applyPen();
      this.graphics.drawArc(x, y, nXRad - 1, nYRad - 1, nQuadrant, nAngle);
    }
  }

  @Override
  public void frameOval(int x, int y, int nXRad, int nYRad) {
    if (!this.m_curPen.isNull()) {
      applyPen();
      this.graphics.drawOval(x, y, nXRad - 1, nYRad - 1);
    }
  }

  @Override
  public void framePieSlice(double x, double y, double nXRad, double nYRad, double nQuadrant, double nAngle) {
    if (!this.m_curPen.isNull()) {
      if (this.pieArc == null) {
        this.pieArc = new Arc2D.Double();
      }
      applyPen();
      this.pieArc.setArc(x, y, nXRad, nYRad, nQuadrant, nAngle, Arc2D.PIE);
      this.graphics.draw(this.pieArc);
    }
  }

  @Override
  public void framePolygon(PolyPath polyPath) {
    if (!this.m_curPen.isNull()) {
      applyPen();
      this.graphics.drawPolygon(polyPath.xpoints, polyPath.ypoints, polyPath.npoints);
    }
  }

  @Override
  public void frameRect(int dstX, int y, int dstWidth, int dstHeight) {
    if (!this.m_curPen.isNull()) {
      int width = applyPen();
      // drawRect covers width + 1 by height + 1 pixels. For odd pen widths the box shrinks by one
      // so the outline stays inside the requested area.
      if (width % 2 != 0) {
        // adjust for odd pen widths
        dstWidth--;
        dstHeight--;
      }
      this.graphics.drawRect(dstX, y, dstWidth, dstHeight);
    }
  }

  @Override
  public Bounds getClipBounds() {
    Rectangle clip = this.graphics.getClipBounds();
    if (clip != null) {
      this.boundsBuffer.x = clip.x;
      this.boundsBuffer.y = clip.y;
      this.boundsBuffer.width = clip.width;
      this.boundsBuffer.height = clip.height;
    } else {
      // With no clip, a box from -32000 to 32000 on both axes stands in for unbounded.
      this.boundsBuffer.x = this.boundsBuffer.y = -32000;
      this.boundsBuffer.width = this.boundsBuffer.height = 64000;
    }

    return this.boundsBuffer;
  }

  @Override
  public int[] getCurrentBrushBytes() {
    // The paint is built for a 32 x 32 box. Pixels are returned only for a texture paint, and null
    // otherwise.
    applyFillPaint(0.0, 0.0, 32.0, 32.0);

    if (this.graphics.getPaint() instanceof TexturePaint) {
      TexturePaint paint = (TexturePaint) this.graphics.getPaint();
      Rectangle2D bounds;
      Graphics g;
      int width;
      int height;
      int rgb[];
      int dummy = 0;

      bounds = paint.getAnchorRect();

      width = (int) (bounds.getWidth() + 0.5);
      height = (int) (bounds.getHeight() + 0.5);
      BufferedImage debugImage = paint.getImage();
      BufferedImage shortImage = debugImage;

      // If the image size differs from the anchor size, the image is copied unscaled into an
      // anchor-sized RGB image, so it is cropped or padded.
      if (width != shortImage.getWidth() || height != shortImage.getHeight()) {
        shortImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        g = shortImage.getGraphics();
        g.drawImage(debugImage, 0, 0, null);
        g.dispose();
      }

      // Pixels are stored row by row, each as a packed RGB int.
      rgb = new int[width * height];
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          rgb[dummy++] = shortImage.getRGB(x, y);
        }
      }

      return rgb;
    }

    return null;
  }

  @Override
  public int getCurrentBrushWidth() {
    applyFillPaint(0.0, 0.0, 32.0, 32.0);

    if (this.graphics.getPaint() instanceof TexturePaint) {
      return (int) (((TexturePaint) (this.graphics.getPaint()))
        .getAnchorRect()
        .getWidth() + 0.5);
    }

    return -1;
  }

  @Override
  public int getCurrentBrushHeight() {
    applyFillPaint(0.0, 0.0, 32.0, 32.0);

    if (this.graphics.getPaint() instanceof TexturePaint) {
      return (int) (((TexturePaint) (this.graphics.getPaint()))
        .getAnchorRect()
        .getHeight() + 0.5);
    }

    return -1;
  }

  /**
   * Returns the font metrics of the font last set on this paint context.
   * 
   * @return the font metrics of the current font
   */
  public FontMetrics getFontMetrics() {
    return this.metrics;
  }

  /**
   * Returns the <code>java.awt.Graphics</code> instance for use with this
   * {@link AwtDrawContext}.
   * 
   * @return the {@link java.awt.Graphics} instance for use with this
   *         {@link AwtDrawContext}
   */
  @Override
  public Object getGraphics() {
    return this.graphics;
  }

  @Override
  public float getOpacity() {
    return this.opacity;
  }

  /**
   * Returns the screen resolution, in dots per inch, reported by the toolkit of
   * the given component.
   * 
   * @param component Swing component
   * @return the screen resolution in dots per inch
   */
  public static int getScreenLogPixels(Component component) {
    return component.getToolkit()
      .getScreenResolution();
  }

  /**
   * Returns the adapter associated with this paint context if it is a
   * {@link BaseControlAdapter}, otherwise throws a {@link ClassCastException}.
   * 
   * @return the adapter associated with this paint context
   */
  public BaseControlAdapter getSwingAdapter() {
    return (BaseControlAdapter) m_Adapter;
  }

  /** The paints and strokes of a context whose adapter shows no window (a headless model's). */
  private app.peer.PaletteHelper viewPaints;
  private app.peer.StrokeProvider viewStrokes;

  /** The Swing adapter of the context, or null for the adapter of a view that no window shows. */
  private BaseControlAdapter swingAdapter() {
    return m_Adapter instanceof BaseControlAdapter ? (BaseControlAdapter) m_Adapter : null;
  }

  /**
   * The colour of a palette index or of a packed colour value (alpha in the top byte): the Swing
   * adapter's, else taken from the view's palette.
   */
  private Color colorOf(int colorIndex) {
    BaseControlAdapter adapter = swingAdapter();
    if (adapter != null) {
      return adapter.getColor(colorIndex);
    }
    if (com.mirafen.paint.Palette.isPaletteColor(colorIndex)) {
      return new Color(getPalette().getRGB(colorIndex));
    }
    return new Color((colorIndex >>> 16) & 0xFF, (colorIndex >>> 8) & 0xFF, colorIndex & 0xFF, colorIndex >>> 24);
  }

  private app.peer.PaletteHelper paintProvider() {
    BaseControlAdapter adapter = swingAdapter();
    if (adapter != null) {
      return adapter.getPaintProvider();
    }
    if (viewPaints == null) {
      viewPaints = new app.peer.PaletteHelper(this::colorOf);
    }
    return viewPaints;
  }

  private app.peer.StrokeProvider strokeProvider() {
    BaseControlAdapter adapter = swingAdapter();
    if (adapter != null) {
      return adapter.getStrokeProvider();
    }
    if (viewStrokes == null) {
      viewStrokes = new app.peer.StrokeProvider();
    }
    return viewStrokes;
  }

  /**
   * Returns the text ascent of this paint context font.
   * 
   * @return the text ascent of this paint context font
   */
  @Override
  public int getTextAscent() {
    return this.ascent;
  }

  @Override
  public int getLeading() {
    return this.metrics.getLeading();
  }

  /**
   * Returns the text descent of this paint context font.
   * 
   * @return the text descent of this paint context font
   */
  @Override
  public int getTextDescent() {
    return this.descent;
  }

  /**
   * Returns the height of the current font, including the leading.
   * 
   * @return the height of the current font, including the leading
   */
  @Override
  public int getTextHeight() {
    return this.lineHeight + this.metrics.getLeading();
  }

  /**
   * Returns the average width of characters in this paint context's current
   * font.
   * 
   * @return the average width of characters in this paint context's current
   *         font
   */
  @Override
  public int getAverageCharWidth() {
    final String buffer = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    // Half the rounded width of two letters. For example, 364 px / 26 = 14, then (14 + 1) / 2 = 7.
    return (this.metrics.stringWidth(buffer) / 26 + 1) / 2;
  }

  /**
   * Returns the text width of a character in this paint context's current
   * settings.
   * 
   * @param chr the character to measure
   * @return the text width of a character in this paint context's current
   *         settings
   */
  @Override
  public int getTextWidth(char chr) {
    return this.metrics.charWidth(chr);
  }

  /**
   * Returns the text width of a string in this paint context's current
   * settings.
   * 
   * @param text the string to measure
   * @return the text width of a string in this paint context's current settings
   * @see FontMetrics#stringWidth(String)
   */
  @Override
  public int getTextWidth(String text) {
    return this.metrics.stringWidth(text);
  }

  /**
   * Returns the text width of an array of characters, using the characters in
   * this paint context's current font.
   * 
   * @param buffer the array of characters to measure
   * @param start the start index of characters to measure
   * @param count the number of characters to measure
   * @return the text width of an array of characters, using the characters in
   *         this paint context's current font
   */
  @Override
  public int getTextWidth(char[] buffer, int start, int count) {
    return this.metrics.charsWidth(buffer, start, count);
  }

  /**
   * Returns the text width of an array of characters, using the characters in
   * this paint context's current font and orientation.
   * 
   * @param text the array of characters to measure
   * @param start the start index of characters to measure
   * @param count the number of characters to measure
   * @param orientation the text orientation; 2 and 3 denote rotated text
   * @return the text width of an array of characters
   */
  @Override
  public int getTextWidthWithRotation(char[] text, int start, int count, int orientation) {
    // The state in entry 0 of the font cache means: -1 not tested yet, 0 plain width is enough, 1
    // rotated text must be rendered to be measured. The test runs once, with sampleText, and its
    // result is stored for later calls.
    int fontState = this.fontCache.entries[0].state;

    // rotated text
    if (fontState != 0 && (orientation == 2 || orientation == 3)) {
      double degree;

      // Orientation 3 turns the text by +90 degrees and orientation 2 by -90 degrees.
      degree = (orientation == 3) ? Math.PI / 2 : -Math.PI / 2;
      if (fontState == -1) {
        // fontState == -1: not yet determined whether rotated measuring is needed
        if (getTextWidth(AwtDrawContext.sampleText) >= measureRotatedText(AwtDrawContext.sampleText, degree)) {
          // rotated text is not wider, use the plain width from now on
          this.fontCache.entries[0].state = 0;
          return getTextWidth(text, start, count);
        }
        // rotated text must be measured from now on
        this.fontCache.entries[0].state = 1;
      }

      if (rotatedText == null) {
        rotatedText = new StringBuffer();
      } else {
        rotatedText.setLength(0);
      }

      rotatedText.append(text, start, count);
      return measureRotatedText(rotatedText.toString(), degree);
    }

    return getTextWidth(text, start, count);
  }

  @Override
  public TransformMatrix getTransform() {
    return this.transformWrapper;
  }

  /**
   * Computes the screen resolution and stores it in the screen preferences if
   * they have not been set yet.
   * 
   * @param component the component to use for computation of the screen
   *          resolution, or null to use the default toolkit
   * @param group the group that the preferences are stored for
   */
  public static void initResolution(Component component, CellGroup group) {
    ScreenPreferences screenPreferences = ScreenPreferences.getPreferences(group);
    if (!screenPreferences.hasBeenSet()) {
      try {
        int resolution;
        if (component != null) {
          resolution = component.getToolkit()
            .getScreenResolution();
        } else {
          resolution = Toolkit.getDefaultToolkit()
            .getScreenResolution();
        }

        // the same value is used for both dimensions
        screenPreferences.setScreenResolution(resolution, resolution);
      } catch (HeadlessException e) {
        // ignore since we can't do this in headless mode
      } catch (Throwable t) {
        // ignore
      }
    }
  }

  @Override
  public void init(Object component, Object graphics, ViewAdapter adapter, boolean isPrinting, CellGroup group) {
    int primaryFound = -1;

    super.init(component, graphics, adapter, isPrinting, group);

    if (adapter instanceof BaseControlAdapter) {
      selLineColor = ((BaseControlAdapter) adapter).getSelLineColor();
    }

    initResolution((Component) component, group);

    this.component = (Component) component;
    this.graphics = (Graphics2D) graphics;

    // this must come after this.graphics is set
    setPrinting(this.graphics instanceof PrintGraphics);
    // A print graphics is clipped to the page size reported by its print job.
    if (isPrinting()) {
      Dimension pageSize;

      pageSize = ((PrintGraphics) this.graphics).getPrintJob()
        .getPageDimension();

      this.graphics.setClip(0, 0, pageSize.width, pageSize.height);

    }
    // initResolution above has already filled the preferences unless running headless.
    setPixelRes(
      ScreenPreferences.getPreferences(group).getScreenResolutionX(),
      ScreenPreferences.getPreferences(group).getScreenResolutionY());

    this.fontCache = FontCache.forGroup(group);
    if (swingAdapter() != null) {
      swingAdapter().initColors();
    }

    setTransform(new TransformWrapper(this.graphics.getTransform()));

    setTextRotate(true);

    // Getting the list of fonts can be expensive, so only reload it when the
    // UI locale changed or the substitute font names are not set yet

    int uiLocale = group.getUILocale();
    // A uiLocaleId of -1 forces the font lists to load on the first init.
    if (uiLocale != this.uiLocaleId || this.serifPrimary == null || this.serifFallback == null
        || this.sansPrimary == null || this.sansFallback == null) {
      loadFontNames(group.getJavaUILocale());

      this.uiLocaleId = uiLocale;

      // Serif
      String[] serifList = LocaleLookup.getDocFontListSerif(uiLocale);
      this.serifPrimary = "Serif";
      this.serifFallback = "Serif";
      if (serifList != null && serifList.length > 0) {

        this.serifPrimary = serifList[0];
        this.serifFallback = serifList[serifList.length - 1];
        for (int i = 0; i < serifList.length - 1; i++) {
          primaryFound = this.m_fontNames.find(serifList[i]);
          if (primaryFound >= 0) {
            this.serifFallback = serifList[i];
            break;
          }
        }
      }

      // SansSerif
      String[] sansSerifList = LocaleLookup.getDocFontListSansSerif(uiLocale);
      this.sansPrimary = "SansSerif";
      this.sansFallback = "SansSerif";
      if (sansSerifList != null && sansSerifList.length > 0) {
        this.sansPrimary = sansSerifList[0];
        this.sansFallback = sansSerifList[sansSerifList.length - 1];
        for (int i = 0; i < sansSerifList.length - 1; i++) {
          primaryFound = this.m_fontNames.find(sansSerifList[i]);
          if (primaryFound >= 0) {
            this.sansFallback = sansSerifList[i];
            break;
          }
        }
      }
    }
    // Text drawn before any setFont is measured in the current font, so its metrics are set now.
    setFont(getCurrentFont());
  }

  /**
   * Gets the antialiasing mode: 1 if on, 0 if off, 2 otherwise.
   * 
   * @return the antialiasing mode
   * @see #setAntialiasing
   */
  @Override
  public short getAntialiasing() {
    Object mode = this.graphics.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
    if (mode == RenderingHints.VALUE_ANTIALIAS_ON) {
      return 1;
    }
    if (mode == RenderingHints.VALUE_ANTIALIAS_OFF) {
      return 0;
    }
    return 2;
  }

  /**
   * Sets the antialiasing mode to use: 0 off, 1 on, any other value the
   * default.
   * 
   * @param mode the mode to use.
   * @return the previous mode.
   * @see #getAntialiasing
   */
  @Override
  public short setAntialiasing(short mode) {
    short prev = getAntialiasing();
    if (prev != mode) {
      switch (mode) {
        case 0:
          this.graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_OFF);
          break;
        case 1:
          this.graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
          break;
        default:
          this.graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_DEFAULT);
          break;
      }
    }
    return prev;

  }

  /**
   * Draws a line starting at given coordinates and terminating at the given
   * coordinates.
   * 
   * @param dx0 x-coordinate of the starting point, in device units
   * @param dy0 y-coordinate of the starting point, in device units
   * @param dx1 x-coordinate of the ending point, in device units
   * @param dy1 y-coordinate of the ending point, in device units
   */
  @Override
  public void line(int dx0, int dy0, int dx1, int dy1) {
    if (!this.m_curPen.isNull()) {
      applyPen();
      this.graphics.drawLine(dx0, dy0, dx1, dy1);
    }
  }

  @Override
  public void polyLine(int[] x, int[] dY, int iCount) {
    if (!this.m_curPen.isNull()) {
      applyPen();
      this.graphics.drawPolyline(x, dY, iCount);
    }
  }

  @Override
  public void restoreClipArea() {
    // Must pair with saveClipArea. The slot is cleared so the saved shape is not kept.
    this.graphics.setClip(this.clipStack[--this.clipDepth]);
    this.clipStack[this.clipDepth] = null;
  }

  @Override
  public void saveClipArea() {
    // At most 8 nested saves fit in clipStack.
    this.clipStack[this.clipDepth++] = this.graphics.getClip();
  }

  @Override
  public void setClipRect(int x, int y, int width, int height) {
    this.graphics.clipRect(x, y, width, height);
  }

  public void setColor(int colorIndex) {
    // In XOR mode the colour stays black against the white XOR colour. Both identity and equals
    // are checked so an unchanged colour is not set again.
    if (this.xorMode || this.m_Adapter == null) {
      return;
    }

    Color color = colorOf(colorIndex);
    Paint oldColor = this.graphics.getPaint();
    if ((oldColor != color) && !color.equals(oldColor)) {
      setGraphicsColor(color);
    }
  }

  @Override
  public void setFnt(Font font, int iBaseHeight, int iScale) {
    FontHolder fontHolder;

    // All metric getters read the values set here, so setFnt must run before them.
    iBaseHeight = getFontHeight(font, iBaseHeight, iScale);
    fontHolder = getFontHolder(font, iBaseHeight);

    this.graphics.setFont(fontHolder.font);
    this.metrics = fontHolder.metrics;
    this.ascent = this.metrics.getMaxAscent();
    this.descent = this.metrics.getMaxDescent();
    this.lineHeight = this.ascent + this.descent;
  }

  @Override
  public float setOpacity(float opacity) {
    float prevOpacity = this.opacity;

    this.opacity = opacity;

    // In XOR mode only the value is stored; resetComposite applies it when XOR mode ends.
    if (!this.xorMode) {
      Composite newComposite;

      newComposite = getAlphaComposite(this.opacity);
      this.graphics.setComposite(newComposite);
      this.graphics.setRenderingHint(
        RenderingHints.KEY_ALPHA_INTERPOLATION,
        RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
    }

    return prevOpacity;
  }

  /**
   * The brush is restored only once per setXORMode, because blackPending is cleared here.
   */
  @Override
  public void setPaintMode() {
    resetComposite();
    if (this.blackPending) {
      this.blackPending = false;
      setFill(this.xorBrush);
    }
  }

  @Override
  public TransformMatrix setTransform(TransformMatrix transform) {
    TransformWrapper prevTransform = this.transformWrapper;

    // Accepts only a TransformWrapper or null; other types throw ClassCastException.
    this.transformWrapper = (TransformWrapper) transform;
    this.graphics.setTransform((this.transformWrapper != null) ? this.transformWrapper.affine
      : (AffineTransform) null);

    return prevTransform;
  }

  /**
   * The current brush is saved so setPaintMode can restore it. The fill used in XOR mode depends
   * on whether the saved brush is a named texture.
   */
  @Override
  public void setXORMode() {
    if (this.xorBrush == null) {
      this.xorBrush = new Brush();
    }
    this.xorBrush.copy((Brush) this.m_curBrush);
    this.blackPending = true;

    beginXorMode();
    if (this.xorBrush.isNamedTexture()) {
      setFill(1, 4, 5);
    } else {
      setFill(1, selLineColor, 5);
    }
  }

  /**
   * Lookup order: an installed name as given, then a primary serif or sans name mapped to its
   * fallback, then a case-insensitive substring match in either direction, then the sans fallback.
   * For example, "Foo" matches an installed "Foo Bold". Printing uses the name unchanged, so this
   * needs init to have loaded the name list first.
   */
  private String resolveFontName(String fontName) {
    if (isPrinting()) {
      return fontName;
    }

    if (fontName != null && fontName.length() > 0) {
      if (this.m_fontNames.find(fontName) >= 0) {
        return fontName;
      }
      if (fontName.equalsIgnoreCase(this.sansPrimary)) {
        return this.sansFallback;
      }
      if (fontName.equalsIgnoreCase(this.serifPrimary)) {
        return this.serifFallback;
      }
      String searchName = fontName.toUpperCase();
      for (int i = 0; i < this.m_fontNames.getSize(); i++) {
        String name = this.m_fontNames.getString(i)
          .toUpperCase();
        if (name.indexOf(searchName) >= 0 || searchName.indexOf(name) >= 0) {
          return this.m_fontNames.getString(i);
        }
      }
    }

    return this.sansFallback;
  }

  private BufferedImage getScratchImage(int w, int h) {
    if (this.scratchImage == null
        || this.scratchImage.getWidth() < w
        || this.scratchImage.getHeight() < h) {
      this.scratchImage = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
    }

    return this.scratchImage;
  }

  private Composite getAlphaComposite(float opacity) {
    int index;
    Composite composite;

    // The opacity must lie in 0..1, because the cache has 101 slots. For example, 0.5 maps to slot
    // 50 and 0.999 to slot 99. Opacities in the same hundredth share the composite of whichever
    // value filled the slot first.
    index = (int) (opacity * 100.0f);
    composite = this.alphaComposites[index];
    if (composite == null) {
      composite = this.alphaComposites[index] = AlphaComposite.getInstance(
        AlphaComposite.SRC_OVER, opacity);
    }

    return composite;
  }

  private FontHolder getFontHolder(Font fontParams, int fontHeight) {
    FontHolder fontHolder;
    String fontName;
    boolean bold, italic;

    fontName = resolveFontName(fontParams.getName());
    bold = fontParams.getBold();
    italic = fontParams.getItalic();

    // When another font was substituted, take bold/italic from the requested name
    if (!(bold && italic)) {
      if (fontName != fontParams.getName() && !fontName.equals(fontParams.getName())) {
        String fntResolved = fontName.toUpperCase();
        String fntParam = fontParams.getName().toUpperCase();
        if (!bold && fntParam.indexOf("BOLD") >= 0 && fntResolved.indexOf("BOLD") < 0) {
          bold = true;
        }
        if (!italic && fntParam.indexOf("ITALIC") >= 0 && fntResolved.indexOf("ITALIC") < 0) {
          italic = true;
        }
      }
    }

    fontHolder = this.fontCache.getCachedFont(fontName, fontHeight, bold, italic);

    return fontHolder;
  }

  /**
   * Measures the extent of text rotated by the given angle by rendering it into
   * a scratch image and scanning for the last drawn pixel.
   */
  private int measureRotatedText(String text, double orientation) {
    // Renders the text in black on a white binary image and scans rows for the last black pixel,
    // so the result follows the glyphs' drawn extent, not the advance width. The image is the font
    // height wide and textWidth plus the font height tall. If no black pixel is found, the plain
    // textWidth is returned.
    int i, j;
    int width, height;
    int textWidth;
    boolean charFound;
    BufferedImage textImage; // image used for inverse text calculations
    Graphics2D g;

    // get graphics
    g = this.graphics;

    // get the width of the text
    FontMetrics fm = g.getFontMetrics();
    textWidth = fm.stringWidth(text);

    width = fm.getHeight();
    height = textWidth + width;

    // get the correct sized image
    textImage = getScratchImage(width, height);

    Color fontColor = Color.black;

    // draw the text
    g = (Graphics2D) textImage.getGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, width, height);
    g.setColor(fontColor);
    g.setFont(this.graphics.getFont());

    // draw the text with the correct rotation
    AffineTransform g2dTransform = g.getTransform();
    AffineTransform at1 = new AffineTransform();
    i = j = 0;

    // A positive angle turns the text downward, so its origin is moved right by the descent.
    // Otherwise the origin sits at the bottom edge, moved right by the ascent.
    if (orientation > 0) { // down
      i = j + fm.getDescent();
    } else {
      i = j + fm.getAscent();
      j = height;
    }
    at1.setToTranslation(i, j);
    g.transform(at1);
    at1.setToRotation(orientation);
    g.transform(at1);

    // draw the text
    g.drawString(text, 0, 0);
    // reset to normal
    g.setTransform(g2dTransform);
    g.dispose();

    // A downward rotation draws from the top, so only rows below textWidth are scanned, bottom up.
    // A hit at row j returns j + 1, which is always more than textWidth + 1.
    if (orientation > 0) { // rotate down.
      i = j = height - 1;
      charFound = false;
      while (j > textWidth && !charFound) {
        for (int k = 0; (k < width) && !charFound; k++) {
          if ((textImage.getRGB(k, j) & 0xffffff) == 0) {
            i = j + 1;
            charFound = true;
          }
        }
        j--;
      }
    } else {
      // An upward rotation draws from the bottom-left corner, so rows above textWidth are scanned
      // top down. A hit at row j returns height - j, the distance from the bottom.
      j = 0;
      i = 0;
      charFound = false;
      while (j < textWidth && !charFound) {
        for (int k = 0; (k < width) && !charFound; k++) {
          if ((textImage.getRGB(k, j) & 0xffffff) == 0) {
            i = height - j;
            charFound = true;
          }
        }
        j++;
      }
    }
    if (!charFound) {
      i = textWidth;
    }

    return i;
  }

  private void setGraphicsColor(Color color) {
    this.graphics.setColor(color);
  }

  private void resetComposite() {
    Composite composite;

    composite = getAlphaComposite(this.opacity);
    this.graphics.setComposite(composite);

    this.xorMode = false;
  }

  private void beginXorMode() {
    this.graphics.setXORMode(Color.white);
    setGraphicsColor(Color.black);
    this.xorMode = true;
  }

  private void loadFontNames(Locale locale) {
    if (this.m_fontNames == null) {
      this.m_fontNames = new StringList(null, true, true, false);
    } else {
      this.m_fontNames.clear();
    }

    // Each family is also stored under its face name and its English names, so a lookup matches
    // either localized or English spellings.
    GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
    String families[] = env.getAvailableFontFamilyNames(locale);

    for (int i = 0; i < families.length; i++) {
      String family = families[i];
      if (family != null && family.length() > 0) {
        this.m_fontNames.add(family);
        java.awt.Font f = new java.awt.Font(family, java.awt.Font.PLAIN, 12);
        this.m_fontNames.add(f.getFontName());
        this.m_fontNames.add(f.getFamily());
        this.m_fontNames.add(f.getFontName(Locale.ENGLISH));
        this.m_fontNames.add(f.getFamily(Locale.ENGLISH));
      }
    }
  }

  private void applyFillPaint(double x1, double y1, double x2, double y2) {
    Paint paint;

    paint = paintProvider()
      .getPaint(this, this.m_curBrush, x1, y1, x2, y2);
    // The paint is compared by identity, so a provider that returns the same object skips the set.
    if (this.graphics.getPaint() != paint) {
      this.graphics.setPaint(paint);
    }
  }

  private int applyPen() {
    setColor(this.m_curPen.getColor());
    Stroke stroke = strokeProvider()
      .getStroke(this, this.m_curPen);
    if (this.graphics.getStroke() != stroke) {
      this.graphics.setStroke(stroke);
    }

    // The pen width is returned for callers that adjust geometry, such as frameRect.
    return strokeProvider()
      .getPenWidth(this, this.m_curPen);
  }

  private void applyTextColor() {
    setColor(this.m_iTextPalIndex);
  }

  @Override
  public void fillShape(ShapeGeometry shape, IntRect rect) {
    if (this.m_curBrush.isHollow()) {
      return;
    }

    applyFillPaint(rect.left, rect.top, rect.right, rect.bottom);

    // Shape coordinates are relative to the rectangle's top-left corner. The transform is restored
    // afterwards.
    AffineTransform at = this.graphics.getTransform();
    this.graphics.translate(rect.left, rect.top);
    this.graphics.fill(((ShapeWrapper) shape).shape);
    this.graphics.setTransform(at);
  }

  @Override
  public void drawShape(ShapeGeometry shape, IntRect rect) {
    if (this.m_curPen.isNull()) {
      return;
    }

    applyPen();

    AffineTransform at = this.graphics.getTransform();
    this.graphics.translate(rect.left, rect.top);
    Shape awtShape = ((ShapeWrapper) shape).shape;
    this.graphics.draw(awtShape);
    this.graphics.setTransform(at);
  }

  /**
   * Draws the image, or a crossed placeholder box if it is not loaded.
   */
  @Override
  public void drawImage(com.mirafen.paint.ImageData image, IntRect rect) {
    com.mirafen.paint.ImageData imageWrapper;

    imageWrapper = image;
    // An unloaded image shows a white box with a black cross, inset 10% per side. For example, a
    // 200 x 100 box is inset 20 and 10 px.
    if (imageWrapper.getImage() != null && imageWrapper.getWidth() >= 0) {
      Image awtImage = imageWrapper.getImage();
      this.graphics.drawImage(awtImage, rect.left, rect.top,
        rect.getWidth(), rect.getHeight(),
        null);
    } else {
      setGraphicsColor(Color.white);
      this.graphics.fillRect(rect.left, rect.top, rect.getWidth(), rect.getHeight());
      setGraphicsColor(Color.black);
      int dd1, dd2;
      dd1 = rect.getWidth() * 10 / 100;
      dd2 = rect.getHeight() * 10 / 100;
      this.graphics.drawLine(rect.left + dd1, rect.top + dd2, rect.right - dd1, rect.bottom - dd2);
      this.graphics.drawLine(rect.left + dd1, rect.bottom - dd2, rect.right - dd1, rect.top + dd2);
    }
  }

  /**
   * Draws an icon.
   * 
   * @param icon the icon to draw.
   * @param left - the screen left of where to draw the icon, in device units
   * @param top - the screen top of where to draw the icon, in device units
   */
  @Override
  public void drawIcon(IconData icon, int left, int top) {
    new javax.swing.ImageIcon(icon.getImage())
      .paintIcon(
        swingAdapter() != null ? swingAdapter().getContainer() : this.component,
        this.graphics, left, top);
  }

  @Override
  public void clip(int[] pointsX, int[] pointsY, int nPoints) {
    this.graphics.clip(new Polygon(pointsX, pointsY, nPoints));
  }

  public void checkFontSupporting(String value) {
    java.awt.Font currentFont = this.graphics.getFont();

    // If any character cannot be shown, a cached font that can show the string replaces the
    // current one, keeping style and size. With none found, the current font stays.
    int index = currentFont.canDisplayUpTo(value);
    if (index != -1) {
      String fontName = this.fontCache.findCachedSupportedFont(value, currentFont);

      if (fontName != null) {
        java.awt.Font newFont = new java.awt.Font(fontName, currentFont.getStyle(), currentFont.getSize());
        this.graphics.setFont(newFont);
      }
    }
  }
}
