package com.mirafen.paint;

import com.mirafen.mvc.ViewAdapter;
import com.mirafen.util.ArrayUtil;
import com.mirafen.util.CellGroup;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.FormatOutput;
import com.mirafen.util.CharMetrics;

/**
 * Abstract class representing paint drawing context.
 */
public abstract class DeviceContextBase {

	public static final long LEFT = 1; //Horizontal alignment
	public static final long CENTER = LEFT << 1;
	public static final long RIGHT = LEFT << 2;
	public static final long JUSTIFY = LEFT << 3;
	public static final long TOP = LEFT << 4; //Vertical alignment
	public static final long VCENTER = LEFT << 5;
	public static final long BOTTOM = LEFT << 6;
	public static final long SINGLELINE = LEFT << 7;
	public static final long WORDBREAK = LEFT << 8;
	public static final long CALCRECT = LEFT << 9;
	public static final long CLIPRECT = LEFT << 10;
	public static final long CALCWIDTH = LEFT << 11;
	public static final long CALCWIDTHONLY = LEFT << 12;
	public static final long CALCWIDTHTHENHEIGHT = LEFT << 13;
	public static final long CALCHEIGHTONLY = LEFT << 14;
	public static final long CALCHEIGHTTHENWIDTH = LEFT << 15;
	public static final long CALCBESTFITWIDTH = LEFT << 24;
	public static final long CALCBESTFITHEIGHT = LEFT << 25;
	public static final long CALCBESTFITRECT = LEFT << 26;
	public static final long ADJUSTTOPLINE = LEFT << 27;
	public static final long LTRREADING = LEFT << 28;
	public static final long RTLREADING = LEFT << 29;
	public static final long ELLIPSES = LEFT << 30;

	/**
	 * Rotation uses bits 32-39 and indent uses bits 40-47, above the alignment and calc flags in
	 * bits 0-15 and 24-30. This is why the flags are long and not int.
	 */
	public static final long ROTATIONSHIFT = 32;
	public static final long ROTATIONMASK = 255L << ROTATIONSHIFT;
	public static final long INDENTSHIFT = 40;
	public static final long INDENTMASK = 255L << INDENTSHIFT;

	public static final long NOROTATION = 5963776L;
	public static final long TOP2BOTTOM = 11927552L;
	public static final long COUNTERCLOCKWISE = 11862016L;
	public static final long CLOCKWISE = 1L;
	public static final int WHITENESS = 0;
	public static final int BLACKNESS = 1;
	public static final int PATCOPY = 2;
	public static final int ISPRINTING = 1;
	public static final int CANROTATETEXT = 2;
	public static final int ALWAYSCOMPLEXTEXT = 4;
	public static final short eAntialiasOff = 0;
	public static final short eAntialiasOn = 1;
	public static final short eAntialiasDefault = 2;
	public DeviceContextBase m_next;
	protected boolean m_bDisposeOfGraphics;
	//Origin and pen position
	private int originX;
	private int originY;
	private int windowOrgX;
	private int windowOrgY;
	private int viewportOrgX; //translation of Graphics in Pixels
	private int viewportOrgY;
	private int penX;
	private int penY;

	protected Font m_curFont; // If m_curFont.m_color != -1 all members of m_curFont are valid.
	protected int m_iTextPalIndex;// Palette index for text color.
	protected int m_iFlags = 0; //ISPRINTING, CANROTATETEXT or ALWAYSCOMPLEXTEXT.
	protected ViewAdapter m_Adapter;
	protected int m_nFinalRendering = 0;
	protected FillStyle m_curBrush; // Fill brush 
	private Brush defaultBrush; //default fill brush.
	protected AbstractColor m_curPen;//kind of pen 
	private Pen defaultPen; //default Pen
	private CellGroup group; //The locale, etc. contained within the group.
	private int scalePercent = 100;
	private double resolutionX = -1.0;
	private double resolutionY = -1.0;
	private double logicalResX = -1.0;
	private double logicalResY = -1.0;
	/**
	 * Shared save slot used by fillWithColor.
	 */
	private Brush scratchBrush = new Brush();
	//Optimization fields
	private int pointCount = 0;
	private int xs[] = null;
	private int ys[] = null;
	/**
	 * Per-line start, end and width for drawText, grown by doubling as needed.
	 */
	private int lineStarts[] = new int[3];
	private int lineEnds[] = new int[3];
	private int lineWidths[] = new int[3];
	private IntRect scratchRect = new IntRect();
	private IntRect scratchRect2 = new IntRect();
	private MultiFontTextView textView;
	private int fontScaleOverride = -1;
	private int fontResOverride = -1;
	private int lastScale = -1;
	private ImageMap imageMap = null;
	private boolean scaleBrushes = false;

	void beginFinalRendering() {
		// This is a nesting counter, so every begin call needs a matching end call.
		++this.m_nFinalRendering;
	}

	void endFinalRendering() {
		--this.m_nFinalRendering;
	}

	/**
	 * Creates a flags value containing the proper angle to perform text rotation.
	 * The angle must be in degrees and between -90 and +90.
	 */
	public static long getRotationValue(int iRotation) {
		if (iRotation != 91) {
			if (iRotation < -90) {
				iRotation = -90;
			} else {
				if (iRotation > 90) {
					iRotation = 90;
				}
			}
		}

		// Stores the angle plus 91 in bits 32-39, so the field is never zero for a real angle: -90
		// gives 1, 0 gives 91, +90 gives 181. Angles outside -90..90 are clamped first. The value
		// 91 skips clamping and encodes as 182. All results fit the 8-bit ROTATIONMASK.
		return ((long) (iRotation + 91)) << DeviceContextBase.ROTATIONSHIFT;
	}

	/** Creates a flags value containing the proper number of cell widths to indent text. */
	public static long getIndentValue(int iIndent) {
		// No clamping or masking is done, so callers must keep iIndent in 0..255 to stay inside
		// INDENTMASK. A negative value sign-extends into the bits above it.
		return ((long) iIndent) << DeviceContextBase.INDENTSHIFT;
	}

	/** Initializes the device context drawing surface. If m_bDisposeOfGraphics is true, then 
	 *  dispose() should be called to free any system resources.
	 */
	public void init(Object graphics, Object component, ViewAdapter adapter, boolean bDisposeOfGraphics, CellGroup group) {
		this.m_bDisposeOfGraphics = bDisposeOfGraphics;

		//Set the view.
		this.m_Adapter = adapter;

		// Flags are reset here so a previous init cannot leave ISPRINTING or ALWAYSCOMPLEXTEXT
		// set.
		this.m_iFlags = 0;

		//Default pen
		this.defaultPen = new Pen();
		this.m_curPen = this.defaultPen;

		this.defaultBrush = new Brush();
		this.m_curBrush = this.defaultBrush;

		// Create the font.
		this.m_curFont = new Font(group);

		//Set scale factor
		this.setScale(100);

		//Set pixel resolution
		this.setPixelRes(-1, -1);

		//Set Pos
		this.penY = 0;
		this.penX = 0;

		//Default origin
		this.viewportOrgY = 0;
		this.viewportOrgX = 0;
		this.windowOrgY = 0;
		this.windowOrgX = 0;
		this.originY = 0;
		this.originX = 0;

		//Reset the font overrides.
		this.fontResOverride = -1;
		this.fontScaleOverride = -1;
		this.imageMap = null;

		this.group = group;
		this.textView = null;


		// group must be non-null. It is also read by the locale check below.
		if (this.group == null) {
			throw new AssertionError();
		}

		//Setup Locale-specific digit substituation
		switch (group.getUILocale() & 0x7ff) {
			case 50:
				if (group.getDigitSubstitution() != 0) {
					this.m_iFlags |= DeviceContextBase.ALWAYSCOMPLEXTEXT; //Digit substitution needs the complex text output.
				}
				break;
		}
	}

	public void setPrinting(boolean bIsPrinting) {

		if (bIsPrinting) {
			this.m_iFlags |= DeviceContextBase.ISPRINTING;
		} else {
			this.m_iFlags &= (~ISPRINTING);
		}
	}

	/** Sets the capability to rotate the text. */
	public void setTextRotate(boolean canRotate) {

		if (canRotate) {
			this.m_iFlags |= DeviceContextBase.CANROTATETEXT;
		} else {
			this.m_iFlags &= (~CANROTATETEXT);
		}
	}

	/** Returns whether text will rotate. */
	public boolean canRotateText() {
		return (this.m_iFlags & DeviceContextBase.CANROTATETEXT) != 0;
	}

	/** Frees any system resources. dispose should only be called if 
	 * the bDisposeOfGraphics parameter was passed to init(), and was true. */
	public void dispose() {
		// After dispose, pen, brush and font are null, and drawing calls that use them fail until
		// init runs again.
		this.defaultPen = null;
		this.m_curPen = null;
		this.m_curBrush = null;
		this.m_curFont = null;
	}

	/**
	 * Translates the contents of a graphics by whatever translation is
	 * currently specified by the graphics context.
	 */
	public void translate(int x, int y) {

		// The base class always returns false here, so it always translates.
		if (this.isDefaultInfo()) {
			return;
		}
		// The transform is read, shifted and written back. A null transform trips the assertion.
		TransformMatrix matrix = this.getTransform();
		if (matrix == null) {
			throw new AssertionError();
		}
		matrix.translate(x, y);
		this.setTransform(matrix);
	}

	/** Sets the graphics mode so that fill colors cause an XOR. */
	public abstract void setXORMode();

	/** Sets the graphics mode so that fill colors cause an overwrite. */
	public abstract void setPaintMode();

	/**
	 * Notifies the UI Tool to fill a rectangular area with a pen.
	 */
	public abstract void fillRect(int left, int top, int width, int height);
	public abstract void fillRect(int left, int top, int width, int height, int arcWidth, int arcHeight);

	/**
	 * Notifies the UI Tool to frame a rectangular area with a pen.
	 */
	public abstract void frameRect(int left, int top, int width, int height);

	/**
	 * Fills or frames an elliptical arc within the given bounds.
	 */
	public abstract void fillArc(int left, int top, int width, int height, int start, int end);
	public abstract void frameArc(int left, int top, int width, int height, int start, int end);

	/** Draws an ellipse to fit within the specified rectangle. */
	public abstract void fillOval(int left, int top, int width, int height);
	public abstract void frameOval(int left, int top, int width, int height);

	/** Sets the clip region. */
	public abstract void setClipRect(int left, int top, int width, int height);

	/** Returns the rectangle enclosing the current clip region. */
	public abstract Bounds getClipBounds();

	/** Pushes current clip onto a stack or simulates that push. */
	public abstract void saveClipArea();

	/** Pops the clip off the stack or simulates that pop. */
	public abstract void restoreClipArea();

	/** Fills the polygon described by xs and ys. */
	public final void fillPolygon(int[] xs, int[] ys, int count) {
		this.fillPolygon(xs, ys, 0, count);
	}

	public abstract void fillPolygon(int[] xs, int[] ys, int offset, int count);
	public abstract void fillPolygon(PolyPath points);

	/** Frames the polygon using the pen. */
	public abstract void framePolygon(PolyPath points);

	/** Draws a line from start to end using the pen. */
	public abstract void line(int startX, int startY, int endX, int endY);

	/** Draws a series of line segments from one point to another one. */
	public abstract void polyLine(int[] xs, int[] ys, int count);

	/** Returns average character width based upon the current font. */
	public abstract int getAverageCharWidth();

	/** Returns width of string in pixels. */
	public abstract int getTextWidth(String text);

	/** Returns the width of a string of characters. */
	public abstract int getTextWidth(char[] characters, int offset, int length);

	/** Returns the width of a string of characters that is rotated. */
	public abstract int getTextWidthWithRotation(char[] characters, int offset, int length, int angle);

	/** Returns the width of a single character. */
	public abstract int getTextWidth(char character);

	/** Returns the pixel height of the current font. */
	public abstract int getTextHeight();

	/** Returns the text ascent in device coordinates. */
	public abstract int getTextAscent();

	/** Returns the text leading in device coordinates. */
	public abstract int getLeading();

	/**
	 * Draw a string of characters.
	 * @param text The string of characters.
	 * @param offset The offset of the first character.
	 * @param length The length of the string.
	 * @param left The left baseline position of the text.
	 * @param top The (top) baseline position of the text.
	 */
	public abstract void drawText(char[] text, int offset, int length, int left, int top);

	/** Draws an array of characters. */
	public abstract void drawText(char[] str, int offset, int length, int x, int y, double rotation);

	/** Returns the Text descent */
	public abstract int getTextDescent();

	/** Copy a a rectangular area from x0, y0 to x1, y1.
	 */
	public abstract void copyArea(int x0, int y0, int x1, int y1, int left, int top);

	/** Gets the Java graphics object. */
	public abstract Object getGraphics();

	/** Sets the current font. */
	public abstract void setFnt(Font font, int scale, int fontRes);

	public abstract DeviceContextBase createBufferedImageDC();

	/**
	 * Returns the current transformation matrix.
	 */
	public abstract TransformMatrix getTransform();

	/**
	 * Sets the current transformation matrix.
	 */
	public abstract TransformMatrix setTransform(TransformMatrix matrix);

	/** Returns the current alpha value. */
	public abstract float getOpacity();

	/** Sets the alpha value and returns the old alpha value. */
	public abstract float setOpacity(float value);

	/** Returns the current antializing state. See eAntialiasOn, eAntialiasOff, eAntialiasDefault. */
	public abstract short getAntialiasing();

	/** Sets the current antializing state. see eAntialiasOn, eAntialiasOff, eAntialiasDefault. */
	public abstract short setAntialiasing(short value);

	/** Draws an image within a rect. 
	 * */
	public abstract void drawImage(ImageData image, IntRect rect);

	/**
	 * Draws an icon at the specified coordinates.
	 */
	public abstract void drawIcon(IconData icon, int x, int y);

	/**
	 * Returns the view associated with this context.
	 */
	public ViewAdapter getAdapter() {
		return this.m_Adapter;
	}

	/** Sets the percentage scale for printing or previewing content by this context.
	 * Values are whole percentage points, such as 25%, 150%, 200%, etc.
	 */
	public void setScale(int percent) {
		this.scalePercent = percent;
		this.updateResolution();
	}

	/**
	 * Returns the percentage scale for printing/previewing content by this context.
	 */
	public int getScale() {
		return this.scalePercent;
	}

	/** Sets the pixel resolution for this device context. */
	public void setPixelRes(double xres, double yres) {
		this.resolutionX = xres;
		this.resolutionY = yres;
		this.updateResolution();
	}

	private void updateResolution() {
		this.logicalResX = DeviceContextBase.scaleValue(this.resolutionX, this.scalePercent);
		this.logicalResY = DeviceContextBase.scaleValue(this.resolutionY, this.scalePercent);
	}

	/** Converts X from twips to device coordinates. 
	 * See reverse function Device2TwipsX().*/
	public int twips2DeviceX(int p) {
		return DeviceContextBase.round(this.twips2DeviceX((double) p));
	}

	/** Converts Y from twips to device coordinates. 
	 * See reverse function Device2TwipsY().*/
	public int twips2DeviceY(int p) {
		return DeviceContextBase.round(this.twips2DeviceY((double) p));
	}

	/** Scales a value by a percentage. */
	private static double scaleValue(double value, int scalePercent) {
		// At exactly 100 the value is returned untouched, avoiding a floating multiply. For
		// example, 96 at 150 gives 144.0.
		return (scalePercent != 100) ? (value * (((double) scalePercent) / 100)) : value;
	}

	/** Scales a value by a percentage and rounds it. */
	private static int roundScaled(double value, int scalePercent) {
		return DeviceContextBase.round(DeviceContextBase.scaleValue(value, scalePercent));
	}

	public static int twips2Device(int p, int res, int scale) {
		// Rounds once, after both the unit conversion and the scaling. For example, 1440 twips at
		// 96 and 150% give 144.
		return DeviceContextBase.roundScaled(DeviceContextBase.twipsToPixels(p, res), scale);
	}

	private static double twipsToPixels(double p, double res) {
		// One inch is 1440 twips, and res is in pixels per inch. For example, 720 twips at 96 give
		// 48.0.
		return ((p / ((double) 1440)) * res);
	}

	/** Converts width from Twips to Device coordinates.  No rounding occurs! */
	public double twips2DeviceX(double p) {
		return DeviceContextBase.twipsToPixels(p, this.logicalResX);
	}

	/** Converts height from Twips to Device coordinates.  No rounding occurs! */
	public double twips2DeviceY(double p) {
		return DeviceContextBase.twipsToPixels(p, this.logicalResY);
	}

	/** Rounds a number to the closest integer. */
	public static int round(double val) {
		return IntMath.roundInt(val);
	}

	/** Converts X from device coordinates to Twips. 
	 * This routine always rounds - 
	 * See Twip2DeviceX for the reverse operation.
	 */
	public int device2TwipsX(int pixels) {
		return DeviceContextBase.round(this.device2TwipsX((double) pixels));
	}

	/** Converts Y from device coordinates to Twips. 
	 * This routine always rounds - 
	 * See Twip2DeviceY for the reverse operation.
	 */
	public int device2TwipsY(int pixels) {
		return DeviceContextBase.round(this.device2TwipsY((double) pixels));
	}

	private static double pixelsToTwips(double p, double res) {

		// init leaves the resolutions at -1, so setPixelRes must supply a real resolution before
		// any unit conversion gives meaningful results.
		return (p / res) * 1440.0;
	}

	/** Converts X from device coordinates to logical. No rounding occurs! 
	 * See reverse function device2TwipsX() */
	public double device2TwipsX(double pixels) {
		return DeviceContextBase.pixelsToTwips(pixels, this.logicalResX);
	}

	/** Converts Y from device coordinates to logical. No rounding occurs!
	 * See reverse function device2TwipsY() */
	public double device2TwipsY(double pixels) {
		return DeviceContextBase.pixelsToTwips(pixels, this.logicalResY);
	}

	/** Returns X resolution regardless of scale. Rounds to an integer. */
	public int getActualPixelsX() {
		return DeviceContextBase.round(this.resolutionX);
	}

	/** Returns X resolution; scaled and rounded. */
	public int getLogPixelsX() {
		return DeviceContextBase.round(this.logicalResX);
	}

	/** Returns X resolution regardless of scale. With fractions. */
	public double getResolutionX() {
		return this.resolutionX;
	}

	/** Returns X logical resolution including scale. With fractions. */
	public double getLogicalResolutionX() {
		return this.logicalResX;
	}

	/** Returns Y resolution regardless of scale. Rounds to an integer */
	public int getActualPixelsY() {
		return DeviceContextBase.round(this.resolutionY);
	}

	/** Returns Y resolution with scale applied. */
	public int getLogPixelsY() {
		return DeviceContextBase.round(this.logicalResY);
	}

	/** Returns Y resolution regardless of scale. With fractions. */
	public double getResolutionY() {
		return this.resolutionY;
	}

	/** Returns Y logical resolution including scale. With fractions. */
	public double getLogicalResolutionY() {
		return this.logicalResY;
	}

	/**
	 * Queries the current palette for this context.
	 */
	public Palette getPalette() {

		if (this.m_Adapter != null) {
			if (this.m_Adapter.getView() != null) {
				if (this.m_Adapter.getView().getPalette() != null) {
					return this.m_Adapter.getView().getPalette();
				}
			}
		}
		throw new AssertionError();
	}

	/** Returns pixels per point, rounded to an integer. */
	public int getPixelsPerPointX() {
		// Points are 1/72 inch. For example, 96 dpi gives 1.33, which rounds to 1.
		return DeviceContextBase.round(this.logicalResX / 72.0);
	}

	/** Returns pixels per point, rounded to an integer. */
	public int getPixelsPerPointY() {
		return DeviceContextBase.round(this.logicalResY / 72.0);
	}

	/** Returns pixels per half point, rounded to an integer. */
	public int getPixelsPerHalfPointX() {
		// Half points are 1/144 inch. For example, 96 dpi gives about 0.67.
		return DeviceContextBase.round(this.logicalResX / 144.0);
	}

	/** Returns pixels per half point, rounded to an integer. */
	public int getPixelsPerHalfPointY() {
		return DeviceContextBase.round(this.logicalResY / 144.0);
	}

	/** Sets the fill color to null. */
	public void setNullFill() {
		//Set a hollow brush
		this.setFill(0, 0, 0);
	}

	/** Sets the fill color. */
	public void setSolidFill() {
		//default fill
		this.setFill(1, this.defaultBrush.getFillColor(), this.defaultBrush.getPatternColor());
	}

	/**
	 * Sets a fill brush from a color value.
	 */
	public void setFill(int fillColor) {
		this.setFill(1, fillColor, 0);
	}

	public void setFill(Brush theBrush) {
		this.defaultBrush.copy(theBrush);
		// After any setFill, m_curBrush always refers to defaultBrush.
		this.m_curBrush = this.defaultBrush;
	}

	public void setFill(int theBrushType, ColorRef crFore, ColorRef crBack) {

		// Brush type 89 is not accepted here.
		if (theBrushType == 89) {
			throw new AssertionError();
		}

		// An indexed color passes its palette index and any other color passes its RGB value, both
		// through the same int argument.
		int nFore = crFore.indexed? crFore.getIndex() : crFore.getRGB();
		int nBack = crBack.indexed? crBack.getIndex() : crBack.getRGB();

		this.defaultBrush.set(theBrushType, nFore, nBack, false);
		this.m_curBrush = this.defaultBrush;
	}

	/** 
	 * Sets the fill color for the specified style.
	 *
	 * @param theBrushType The style of the brush.
	 * @param fore The foreground (primary) color of the brush.
	 * @param back The background color of the brush.
	 */
	public void setFill(int theBrushType, int fore, int back) {
		if (theBrushType == 89) {
			throw new AssertionError();
		}
		this.defaultBrush.set(theBrushType, fore, back, false);
		this.m_curBrush = this.defaultBrush;
	}

	public void setFill(FillStyle theBrush) {
		// The cast throws ClassCastException for any FillStyle that is not a Brush.
		this.setFill((Brush) theBrush);
	}

	/**
	 * Allows a pen be set from a color reference.
	 */
	public void setPen(AbstractColor pen) {
		// The cast throws ClassCastException for any AbstractColor that is not a Pen.
		this.setPen((Pen) pen);
	}

	/**
	 * Sets the pen color.
	 */
	public void setPen(Pen thePen) {
		this.setPen(thePen.getStyle(), thePen.getWeight(), thePen.getColor());
	}

	/**
	 * Sets the pen to be null.
	 */
	public void setNullPen() {
		// The null pen is style 255 with weight 0 and index 0.
		this.setPen(255, 0, 0);
	}

	/**
	 * Sets the pen to the default color for the specified pal index.
	 */
	public void setPen(int iPalIndex) {
		// Style 1 with weight 0.
		this.setPen(1, 0, iPalIndex);
	}

	/**
	 * Sets the pen to the default color for the specified pal index with a given width.
	 */
	public void setPen(int nWeight, int iPalIndex) {
		this.setPen(1, nWeight, iPalIndex);
	}

	/**
	 * Sets the pen color.
	 */
	public void setPen(int nPenStyle, int nWeight, int iPalIndex) {

		//Just set the writing pen color.
		this.defaultPen.set(nPenStyle, iPalIndex, nWeight, false);
		this.m_curPen = this.defaultPen;
	}

	/**
	 * Draws a 3d boundary using the current fill color.
	 * The bIn value can be true or false.  If true, the surface will appear 
	 * indented (eg. pressed in) if not, it will appear outdented.
	 */
	public void paint3dRect(int x, int y, int cx, int cy, boolean bIn) {

		//Top line
		this.setFill(bIn? 67 : 71); //dark shadow color
		this.fillRect(x, y, cx, 1);
		this.fillRect(x, y + 1, 1, (cy - 1)); //Left line
		this.setFill(2);
		this.fillRect(x + 1, y + 1, cx - 2, cy - 2); //Middle part
		//Bottom
		this.setFill(bIn? 71 : 67); //dark shadow color
		this.fillRect(x + 1, y + cy - 1, cx - 1, 1);
		this.fillRect(x + cx - 1, y + 1, 1, cy - 2); //Right line
	}

	/**
	 * Paints a button.
	 */
	public void paintChildButton(int x, int y, int cx, int cy, boolean bIn) {

		//Top line
		this.setFill(bIn? 72 : 2); //light shadow color
		this.fillRect(x, y, cx - 1, 1);
		this.fillRect(x, y + 1, 1, (cy - 2)); //Left line
		this.setFill(bIn? 2 : 67); //dark shadow color
		this.fillRect(x + 1, y + 1, cx - 3, 1);
		this.fillRect(x + 1, y + 2, 1, (cy - 4)); //Left line
		this.setFill(2);
		// The two-pixel border on each side leaves cx - 4 by cy - 4 for the middle.
		this.fillRect(x + 2, y + 2, cx - 4, cy - 4); //Middle part
		//Bottom
		this.setFill(bIn? 72 : 4); //light shadow color
		this.fillRect(x, y + cy - 1, cx, 1);
		this.fillRect(x + cx - 1, y, 1, cy); //Right line
		this.setFill(bIn? 2 : 72); //dark shadow color
		this.fillRect(x + 1, y + cy - 2, cx - 2, 1);
		this.fillRect(x + cx - 2, y + 1, 1, cy - 2); //Right line
	}

	/**
	 * Paints a button with a thicker shadow line.
	 */
	public void paintThick3dRect(int x, int y, int cx, int cy, boolean bIn, int btnFillColor) {

		//Top line
		this.setFill(bIn? 67 : 71); //dark shadow color
		this.fillRect(x, y, cx, 1);
		this.fillRect(x, y + 1, 1, (cy - 1)); //Left line
		this.setFill(bIn? 73 : 72); //light shadow color
		this.fillRect(x + 1, y + 1, cx - 2, 1);
		this.fillRect(x + 1, y + 2, 1, (cy - 3)); //Left line
		this.setFill(btnFillColor);
		// The caller's btnFillColor stays as the fill only until the next setFill below.
		this.fillRect(x + 2, y + 2, cx - 4, cy - 4); //Middle part
		//Bottom
		this.setFill(bIn? 71 : 67); //dark shadow color
		this.fillRect(x + 1, y + cy - 1, cx - 1, 1);
		this.fillRect(x + cx - 1, y + 1, 1, cy - 2); //Right line
		this.setFill(bIn? 72 : 73); //light shadow color
		this.fillRect(x + 2, y + cy - 2, cx - 3, 1);
		this.fillRect(x + cx - 2, y + 2, 1, cy - 4); //Right line
	}

	/**
	 * Paints a button with a thicker shadow line.
	 */
	public void paintThick3dRect(int x, int y, int cx, int cy, boolean bIn) {
		this.paintThick3dRect(x, y, cx, cy, bIn, 2);
	}

	/**
	 * Sets the current pen and window's origin.
	 */
	protected void setOrg() {
		// This is the net offset still to apply. Subtracting it from originX/originY below records
		// it as applied, so a later call with unchanged origins yields 0 and translates nothing.
		// For example, with origin 0, window org 10 and viewport org 0, x is -10 and originX
		// becomes 10; the next call gives 10 - 10 + 0 = 0.
		int x = this.originX - this.windowOrgX + this.viewportOrgX;
		int y = this.originY - this.windowOrgY + this.viewportOrgY;

		this.translate(x, y);
		this.originX -= x;
		this.originY -= y;
		// The pen is shifted by the same amount so its stored position stays correct in the
		// translated coordinate space.
		this.penX -= x;
		this.penY -= y;
	}

	/**
	 * Performs GDI functions
	 */
	public void setWindowOrg(int x, int y) {
		this.windowOrgX = x;
		this.windowOrgY = y;
		this.setOrg();
	}

	/**
	 * Performs GDI functions.
	 */
	public void setViewportOrg(int x, int y) {
		this.viewportOrgX = x;
		this.viewportOrgY = y;
		this.setOrg();
	}

	/**
	 * Performs GDI functions.
	 */
	public void arc(int left, int top, int right, int bottom, int startX, int endX) {

		if (!this.m_curBrush.isHollow()) {
			this.fillArc(left, top, right, bottom, startX, endX);
		}
		if (!this.m_curPen.isNull()) {
			this.frameArc(left, top, right, bottom, startX, endX);
		}
	}

	/**
	 * Draws a rectangle.
	 */
	public void rectangle(Bounds b) {
		this.rectangle(b.x, b.y, b.width, b.height);
	}

	/**
	 * Draws a rectangle.
	 */
	public void rectangle(int left, int top, int width, int height) {

		if (!this.m_curBrush.isHollow()) {
			this.fillRect(left, top, width, height);
		}
		if (!this.m_curPen.isNull()) {
			this.frameRect(left, top, width, height);
		}
	}

	/**
	 * Draws an arcified rectangle.
	 */
	public void rectangle(int left, int top, int right, int bottom, int arcWidth, int arcHeight) {

		if (!this.m_curBrush.isHollow()) {
			this.fillRect(left, top, right, bottom, arcWidth, arcHeight);
		}
		if (!this.m_curPen.isNull()) {
			// The frame is normalized with min and abs, so reversed corners still frame correctly.
			this.frameRect(IntMath.min(left, right), IntMath.min(top, bottom), Math.abs(right - left), Math.abs(bottom
				- top));
		}

	}

	/**
	 * Draws a rectangle without filling.
	 */
	public void frameRect(Bounds b) {
		this.frameRect(b.x, b.y, b.width, b.height);
	}

	/**
	 * Inverts the color of a rectangle.
	 */
	public void invert(int x, int y, int cx, int cy) {

		this.setXORMode();
		this.rectangle(x, y, cx, cy);
		this.setPaintMode();
	}

	/**
	 * Inverts the color of a polygon.
	 */
	public void invert(PolyPath points) {

		this.setXORMode();
		this.polygon(points);
		this.setPaintMode();
	}

	/**
	 * Draws an oval.
	 */
	public void oval(int cx, int cy, int right, int bottom) {

		if (!this.m_curBrush.isHollow()) {
			this.fillOval(cx, cy, right, bottom);
		}
		if (!this.m_curPen.isNull()) {
			this.frameOval(cx, cy, right, bottom);
		}
	}

	/**
	 * Paints an rectangular area using the default brush operation: PatInvert
	 */
	public void patInvert(int x, int y, int cx, int cy) {
		this.setXORMode();
		this.fillRect(x, y, cx, cy);
		this.setPaintMode();
	}

	/**
	 * Paints an rectangular area using the default brush operation: Copy
	 */
	public void patCopy(int x, int y, int cx, int cy) {
		if (!this.m_curBrush.isHollow()) {
			this.fillRect(x, y, cx, cy);
		}
	}

	public void fillWithColor(int x, int y, int cx, int cy, int color) {
		// The fill is saved in the shared scratchBrush and restored afterwards, so this method
		// must not be re-entered while another call is in progress.
		this.scratchBrush.copy(this.defaultBrush);
		this.setFill(color);
		this.fillRect(x, y, cx, cy);
		// Restoring through setFill(Brush) leaves m_curBrush pointing at defaultBrush again.
		this.setFill(this.scratchBrush);
	}

	/**
	 * Sets a rectangle to black.
	 */
	public void blackness(int x, int y, int cx, int cy) {
		this.fillWithColor(x, y, cx, cy, (short) 4);
	}

	/**
	 * Sets a rectangle to white.
	 */
	public void whiteness(int x, int y, int cx, int cy) {
		this.fillWithColor(x, y, cx, cy, (short) 5);
	}

	/**
	 * Clips to the rectangle from the start to the end coordinates.
	 */
	public void clip(int startX, int startY, int endX, int endY) {
		// End coordinates are exclusive. For example, startX 10 and endX 30 give width 20.
		this.setClipRect(startX, startY, endX - startX, endY - startY);
	}

	public void clip(IntRect clipRect) {
		// right and bottom are passed as end coordinates, not sizes.
		this.clip(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom);
	}

	public void clip(Bounds bounds) {
		this.setClipRect(bounds.x, bounds.y, bounds.width, bounds.height);
	}

	/*
	 * Clips the painting region to the specified coordinates.
	 * Returns 3 if the resulting clip area is not empty, 2 otherwise.
	 */
	public int clipEx(int startX, int startY, int endX, int endY) {
		this.setClipRect(startX, startY, endX - startX, endY - startY);

		Bounds actualClipRect = this.getClipBounds();

		// An empty result in either dimension returns 2.
		return ((actualClipRect.width > 0) && (actualClipRect.height > 0))? 3 : 2;
	}

	/*
	 * Clips the painting region to the specified coordinates.
	 */

	public int clipEx(IntRect clipRect) {
		return this.clipEx(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom);
	}

	/**
	 * Saves the clipping rectangle on a stack.
	 */
	public void saveClip() {

		this.saveClipArea();
	}

	/**
	 * Saves the clipping rectangle on a stack.
	 */
	public void saveClip(IntRect rect) {
		// Converts corners to width and height. The last two arguments of the overload reach
		// setClipRect as width and height.
		this.saveClip(rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
	}

	/**
	 * Saves the clipping rectangle on a stack.
	 */
	public void saveClip(int left, int top, int right, int bottom) {
		this.saveClipArea();
		// The clip is saved before it is narrowed, so one restoreClip undoes both.
		this.setClipRect(left, top, right, bottom);
	}

	/**
	 * Restores the clipping rect.
	 */
	public void restoreClip() {
		this.restoreClipArea();
	}

	/**
	 * Copies the points into the xs and ys arrays, optionally closing the polygon.
	 */
	private void loadPoints(IntPoint[] points, int vertices, boolean somePoints) {

		//Allocate the list of points.
		this.pointCount = vertices;

		if (somePoints) {
			this.pointCount += 1;
		}
		// The arrays are only ever grown and are reused between calls. Only the first pointCount
		// entries belong to the current polygon.
		if ((this.ys == null) || (this.pointCount > this.ys.length)) {
			this.xs = new int[this.pointCount];
			this.ys = new int[this.pointCount];
		}
		//Set the points.
		while (vertices-- > 0) {
			this.xs[vertices] = points[vertices].x;
			this.ys[vertices] = points[vertices].y;
		}

		//Close the polygon
		if (somePoints) {
			this.xs[this.pointCount - 1] = this.xs[0];
			this.ys[this.pointCount - 1] = this.ys[0];
		}

	}

	/**
	 * Performs GDI functions.
	 */
	public void polygon(int[] xs, int[] ys, int vertices) {

		if (!this.m_curBrush.isHollow()) {
			this.fillPolygon(xs, ys, vertices);
		}

		if (!this.m_curPen.isNull()) {
			this.polyLine(xs, ys, vertices);
		}
	}

	/**
	 * Performs GDI functions.
	 */
	public void polygon(IntPoint[] points, int vertices, boolean somePoints) {

		// Points are loaded only when something will be drawn.
		if (!this.m_curBrush.isHollow() || !this.m_curPen.isNull()) {
			this.loadPoints(points, vertices, somePoints);
			this.polygon(this.xs, this.ys, this.pointCount);
		}
	}

	/**
	 * Performs GDI functions.
	 */
	public void polygon(PolyPath pp) {

		if (!this.m_curBrush.isHollow()) {
			this.fillPolygon(pp);
		}
		if (!this.m_curPen.isNull()) {
			this.framePolygon(pp);
		}
	}

	/**
	 * Performs GDI functions.
	 */
	public void polygon(IntPoint[] points, int vertices, boolean somePoints, int scaleX, int scaleY, int factorX, int factorY) {

		this.loadPoints(points, vertices, somePoints);

		for (int i = 0; i < this.pointCount; i++) {
			// Integer rescale with half-up rounding for non-negative values. For example, x 7,
			// scale 3 and factor 2 give (21 + 1) / 2 = 11. Negative values truncate toward zero,
			// and x × scale must fit in an int.
			this.xs[i] = ((this.xs[i] * scaleX) + (factorX / 2)) / factorX;
			this.ys[i] = ((this.ys[i] * scaleY) + (factorY / 2)) / factorY;
		}

		if (!this.m_curBrush.isHollow()) {
			this.fillPolygon(this.xs, this.ys, this.pointCount);
		}

		if (!this.m_curPen.isNull()) {
			this.polyLine(this.xs, this.ys, this.pointCount);
		}
	}

	/**
	 * Performs GDI functions.
	 */
	public void moveTo(IntPoint point) {
		this.moveTo(point.x, point.y);
	}

	/**
	 * Performs GDI functions.
	 */
	public void moveTo(int x, int y) {
		this.penX = x;
		this.penY = y;
	}

	/**
	 * Performs GDI functions.
	 */
	public void lineTo(IntPoint point) {
		this.drawLine(this.penX, this.penY, point.x, point.y);
	}

	/**
	 * Performs GDI functions.
	 */
	public void lineTo(int x, int y) {
		this.drawLine(this.penX, this.penY, x, y);
	}

	public void drawLine(int startX, int startY, int endX, int endY) {

		//Draw a logical line.
		if (!this.m_curPen.isNull()) {
			this.line(startX, startY, endX, endY);
		}
		// The pen position moves even when the pen is null, so chained lineTo calls keep their
		// place.
		this.penX = endX;
		this.penY = endY;
	}

	/**
	 * Draws a line segment.
	 */
	public void drawSegment(LineSegment ls) {
		this.drawLine(ls.x1, ls.y1, ls.x2, ls.y2);
	}

	/**
	 * Draws an inverted region.
	 */
	public void invert(RectRegion region) {

		// A window of -100000..100000 on both axes stands in for an unbounded area.
		this.invert(region, -100000, -100000, 200000, 200000);
	}

	/**
	 * Draws an inverted region.
	 */
	public void invert(RectRegion region, int startX, int startY, int cx, int cy) {
		int rectCount = region.getNrRects();

		// An empty region returns before the XOR mode is switched on.
		if (rectCount == 0) {
			return;
		}
		this.setXORMode();
		for (int i = 0; i < rectCount; i++) {

			// Reset on each pass so every region rectangle is intersected with the full window,
			// not with the previous result.
			this.scratchRect.set(startX, startY, startX + cx, startY + cy);
			if (this.scratchRect.intersect(region.getRect(i))) {
				this.fillRect(this.scratchRect.left, this.scratchRect.top, this.scratchRect.getWidth(), this.scratchRect.getHeight());
			}
		}
		this.setPaintMode();
	}

	/**
	 * Draws an inverted region.
	 */
	public void invert(RectRegion region, IntRect rect) {
		this.invert(region, rect.left, rect.top, rect.getWidth(), rect.getHeight());
	}

	public void offsetWindowOrg(int left, int top) {
		this.windowOrgX += left;
		this.windowOrgY += top;
		this.setOrg();
	}

	public void offsetViewportOrg(int left, int top) {
		this.viewportOrgX += left;
		this.viewportOrgY += top;
		this.setOrg();
	}

	/**
	 * Returns the extent (in pixels) of a string.
	 */
	public int getTextExtentX(String text) {

		return this.getTextWidth(text);
	}

	/**
	 * Returns the extent (in pixels) of a string.
	 */
	/** The character at i, or '\0' at and past the end, which the line breaking takes as the text's end. */
	private static char charAtOrNul(CharBuffer text, int i) {
		return i < text.length() ? text.charAt(i) : '\0';
	}

	public int getTextExtentX(CharBuffer text) {

		return this.getTextWidth(text.m_chars, 0, text.m_nLength);
	}

	/**
	 * Returns the extent (in pixels) of a string.
	 */
	public int getTextExtentX(CharBuffer text, int start, int count) {
		return this.getTextWidth(text.m_chars, start, count);
	}

	/**
	 * Returns the extent (in pixels) of a character.
	 */
	public int getTextExtentX(char c) {

		return this.getTextWidth(c);
	}

	/**
	 * Returns whether antialiasing is turned off.
	 */
	public boolean isAntialiasingOff() {
		return this.getAntialiasing() == DeviceContextBase.eAntialiasOff;
	}

	/**
	 * Returns whether antialiasing is turned on.
	 */
	public boolean isAntialiasingOn() {
		return this.getAntialiasing() == DeviceContextBase.eAntialiasOn;
	}

	/**
	 * Returns whether the context is providing default device information,
	 * rather than physical device info.
	 */
	public boolean isDefaultInfo() {
		return false;
	}

	/**
	 * Returns whether the context represents a printer or other such device.
	 */
	public boolean isPrinting() {
		return (this.m_iFlags & DeviceContextBase.ISPRINTING) != 0;
	}

	/** 
	 * Sets the current font. 
	 */
	public void setFont(Font font) {
		// Uses scale 100 and the current scaled Y resolution.
		this.setFont(font, 100, this.getLogPixelsY());
	}

	public void setTextColor(int fgColor) {
		this.m_iTextPalIndex = fgColor;
		// Replaces the font color and so marks the cached font valid for equalFont.
		this.m_curFont.m_color = new ColorRef(this.m_iTextPalIndex);
	}

	/**
	 * Returns the text extent.
	 */
	public void getTextExtent(CharBuffer text, TextExtent textExtent) {
		textExtent.cx = this.getTextExtentX(text);
		textExtent.cy = this.getTextHeight();
	}

	public void getTextExtent(CharBuffer text, int offset, int length, TextExtent textExtent) {
		textExtent.cx = this.getTextExtentX(text, offset, length);
		textExtent.cy = this.getTextHeight();
	}

	private boolean clipEx(CharBuffer text, int offset, int length, int x, int y, IntRect rect) {

		// The clip is pushed only when the measured text box is not inside rect. A true result
		// means the caller owes one restoreClip.
		if ((rect != null) && !rect.contains(x, y, x + this.getTextExtentX(text, offset, length), y + this.getTextHeight())) {
			this.saveClip(rect);

			return true;
		}
		return false;
	}

	/**
	 * Draws text supporting RTL languages.
	 */
	public void textOut(int x, int y, boolean clip, IntRect clipRect, CharBuffer text, int offset, int length, FontRunList fontRuns, long rotation) {

		//Only reading order flags are accepted here
		if ((rotation & ~(DeviceContextBase.LTRREADING | DeviceContextBase.RTLREADING)) != 0) {
			throw new AssertionError();
		}
		if (length > 0) {
			boolean needsRestore = false;

			if (clip) {
				needsRestore = this.clipEx(text, offset, length, x, y, clipRect);
			}
			if ((fontRuns == null) && (rotation == 0)) {
				// The baseline is top plus ascent plus half the leading, rounded. For example,
				// leading 3 adds 2.
				this.drawChars(text, offset, length, x, y + this.getTextAscent()
					+ ((int) ((this.getLeading() / 2.0d) + 0.5)));
			} else {
				// Font runs or a reading order require the multi-font view. Plain text is drawn
				// directly above.
				this.getMultiFontTextView().textOut(this, x, y, text, offset, length, fontRuns, rotation);
			}
			if (needsRestore) {
				this.restoreClip();
			}
		}
	}

	/**
	 * Draws text supporting RTL languages.
	 */
	public final void textOut(int x, int y, boolean clip, IntRect clipRect, CharBuffer text, int offset, int length, FontRunList fontRuns) {
		this.textOut(x, y, clip, clipRect, text, offset, length, fontRuns, 0);
	}

	/**
	 * Draws text supporting RTL languages.
	 */
	public final void textOut(int x, int y, boolean clip, IntRect clipRect, CharBuffer text, int offset, int length) {
		this.textOut(x, y, clip, clipRect, text, offset, length, null /*fontruns*/
		);
	}

	/**
	 * Draws text supporting RTL languages.
	 */
	public final void textOut(int x, int y, boolean clip, IntRect clipRect, CharBuffer text, FontRunList fontRuns) {
		this.textOut(x, y, clip, clipRect, text, 0, text.m_nLength, fontRuns);
	}

	/**
	 * Draws text supporting RTL languages.
	 */
	public final void textOut(int x, int y, boolean clip, IntRect clipRect, CharBuffer text) {
		this.textOut(x, y, clip, clipRect, text, null);
	}

	/**
	 * Draws text supporting RTL languages.
	 */
	public final void textOut(CharBuffer text, IntRect drawRect, IntRect clipRect, FontRunList fontRunList) {
		this.textOut(drawRect.left, drawRect.top, true, clipRect, text, fontRunList);
	}

	/**
	 * Draws text supporting RTL languages (without format text).
	 */
	public final void textOut(CharBuffer text, IntRect drawRect, IntRect clipRect) {
		this.textOut(drawRect.left, drawRect.top, true, clipRect, text);
	}

	/**
	 * Draws formatted text, padding after each recorded space character.
	 */
	public void textOut(FormatOutput fo, IntRect rect, IntRect clipRect) {
		boolean bClipped = !clipRect.contains(rect);

		if (bClipped) {
			this.saveClip(clipRect);
		}
		int nStrPos = 0;
		int cx = rect.left;
		int y = rect.top + this.getTextAscent();

		for (int i = 0; i < fo.m_nSpaceChars; i++) {
			CharMetrics si = fo.m_spaceChars[i];
			int nCurPos = si.m_nPos;

			//Output up to current char
			this.drawChars(fo, nStrPos, nCurPos - nStrPos, cx, y);

			//Move X over char and pad char
			cx += si.m_nWidthOfStringBefore + si.m_nCharWidth;
			// The space itself starts the next segment, so it is drawn with that segment.
			nStrPos = nCurPos;
		}
		//Output rest of string
		this.drawChars(fo, nStrPos, fo.m_nLength - nStrPos, cx, y);

		if (bClipped) {
			this.restoreClip();
		}
	}

	/**
	 * Draws plain text using the given flags.
	 */
	public void drawText(CharBuffer text, Bounds rc, long flags) {
		// Runs on a scratch rect and writes back only width and height, so calculated sizes reach
		// the caller while x and y stay as passed.
		this.scratchRect2.set(rc);
		this.drawText(text, this.scratchRect2, flags);
		rc.width = this.scratchRect2.getWidth();
		rc.height = this.scratchRect2.getHeight();
	}

	/**
	 * Draws formatted text using text spans.
	 */
	public void drawText(CharBuffer text, Bounds rc, CellTextFormat textSpans) {
		this.scratchRect2.set(rc);
		this.drawText(text, this.scratchRect2, textSpans);
		rc.width = this.scratchRect2.getWidth();
		rc.height = this.scratchRect2.getHeight();
	}

	/**
	 * Draws formatted text using text spans.
	 */
	public void drawText(CharBuffer text, Bounds rc, CellTextFormat textSpans, long flags) {
		this.scratchRect2.set(rc);
		this.drawText(text, this.scratchRect2, textSpans, flags);
		rc.width = this.scratchRect2.getWidth();
		rc.height = this.scratchRect2.getHeight();
	}

	/**
	 * Gets the object implementing the multi-font text view.
	 */
	protected MultiFontTextView getMultiFontTextView() {
		if (this.textView == null) {
			this.textView = new MultiFontTextView(null, this.group);
		}
		return this.textView;
	}

	/**
	 * Returns any complex formatting flags to set.
	 */
	protected final long getComplexFormatting(char[] chars, int nStart, int nLength) {
		long iFlags = DeviceContextBase.LTRREADING;
		int nOrdering = this.getMultiFontTextView().getReadingOrderResolver().resolveContextReadingOrder(chars, nStart, nLength);

		// A resolver result of 2 selects right-to-left. Anything else stays left-to-right.
		if (nOrdering == 2) {
			iFlags = DeviceContextBase.RTLREADING;
		}
		//See if any numbers are present
		int c = nStart + nLength;

		for (int i = nStart; i < c; i++) {
			char ch = chars[i];

			// A reading-order flag is returned only when the run contains an ASCII digit 0-9.
			// Otherwise the result is 0.
			if ((ch <= '9') && (ch >= '0')) {
				return iFlags;
			}
		}

		return 0;
	}

	/**
	 * Draw text with rich text formatting.
	 */
	public void drawText(CharBuffer text, IntRect rc, CellTextFormat textSpans) {

		this.getMultiFontTextView().drawText(this, text, rc, textSpans, 0);
	}

	/**
	 * Draw text with rich text formatting.
	 */
	public void drawText(CharBuffer text, IntRect rc, CellTextFormat textSpans, long flags) {

		this.getMultiFontTextView().drawText(this, text, rc, textSpans, flags);
	}

	/**
	 * Draws a LineText.
	 */
	public void drawText(LineText lineText, IntRect rc, long flags) {

		this.getMultiFontTextView().drawText(this, lineText, rc, flags);
	}

	/**
	 * The flags with CALCRECT and CALCWIDTH added where they ask for a measure of both sides
	 * (CALCWIDTHTHENHEIGHT, CALCHEIGHTTHENWIDTH): nothing is drawn, and the rectangle gets the
	 * extent of the text laid out within its width.
	 */
	public static long measureFlags(long flags) {
		if ((flags & (DeviceContextBase.CALCWIDTHTHENHEIGHT | DeviceContextBase.CALCHEIGHTTHENWIDTH)) != 0) {
			flags |= DeviceContextBase.CALCRECT | DeviceContextBase.CALCWIDTH;
		}
		return flags;
	}

	/**
	 * Draws a 'plain text' buffer using the flags variable.
	 */
	public void drawText(CharBuffer text, IntRect rc, long flags) {
		flags = measureFlags(flags);
		int nStringWidth = 0;
		int nEndLine = 0;
		int nWidth = rc.getWidth();
		int nLen = text.getLength();

		if ((flags & DeviceContextBase.WORDBREAK) != 0) {
			//Test for width
			int nStart = 0;

			while (true) {
				int nEnd = nLen;
				int nCRPos = text.findChar(nStart, '\r');

				if (nCRPos == -1) {
					nCRPos = text.findChar(nStart, '\n');
				}

				if (nCRPos >= 0) {
					nEnd = nCRPos;
				}
				int nMedianWidth = this.getTextExtentX(text, nStart, nEnd - nStart);

				//Don't wrap this line if we don't have to
				if (nMedianWidth > nWidth) {
					//Inital estimate, this is correct length if estimate undershoots
					int nLastEnd = nEnd;
					int nLastDisp = nMedianWidth;
					// This is a proportional first guess at the break point. For example, 40
					// characters measuring 400 px in a 100 px box give an end 10 characters after
					// nStart. It is capped at the original end below.
					nEnd = nStart + (int) (((nEnd - nStart) * (((double) nWidth) / nMedianWidth)));

					if (nEnd > nLastEnd) {
						nEnd = nLastEnd;
					}
					// Steps one character at a time toward the box width, shrinking while too wide
					// and growing while it fits. It stops on an exact fit, or when the previous
					// step was on the other side of the width.
					do {
						nMedianWidth = this.getTextExtentX(text, nStart, nEnd - nStart);

						int nDiff = nMedianWidth - nWidth;

						if (nDiff > 0) {

							// The previous end was one character shorter and fitted, so that end
							// is kept instead of overshooting.
							if ((nLastEnd == (nEnd - 1)) && (nLastDisp < nWidth)) {
								nEnd = nLastEnd;
								nMedianWidth = nLastDisp;

								break;
							}
						} else {

							if ((nDiff >= 0) || (((nLastEnd == (nEnd + 1)) && (nLastDisp > nWidth)))) {
								break;
							}
						}
						nLastEnd = nEnd;
						nLastDisp = nMedianWidth;
						nEnd += (nDiff > 0)? (-1) : 1;
					} while (nEnd > nStart);

					// At least one character is forced onto every line, so a box narrower than one
					// glyph still makes progress instead of looping.
					if (nEnd == nStart) {
						nEnd++;
						nMedianWidth = this.getTextExtentX(text, nStart, 1);
					}
					// Walks back from the break to the last place where a word is followed by
					// whitespace, so lines end on word boundaries. For example, "aa bb" cut after
					// "aa b" ends at index 2, giving "aa". The line is unchanged if no such place
					// exists.
					char c = charAtOrNul(text, nEnd);
					boolean bWhiteSpace = Character.isWhitespace(c);

					for (int i = nEnd; --i >= nStart;) {
						c = text.charAt(i);

						boolean bNewWhiteSpace = Character.isWhitespace(c);

						if (!bNewWhiteSpace && bWhiteSpace) {
							// Back-off to last white space...
							if (nEnd > (i + 1)) {
								nEnd = i + 1;
								nMedianWidth = this.getTextExtentX(text, nStart, nEnd - nStart);
							}
							break;
						}
						bWhiteSpace = bNewWhiteSpace;
					}
				}
				//Make more room for line end info
				if (nEndLine == this.lineWidths.length) {
					//Increase storage
					this.lineStarts = ArrayUtil.realloc(this.lineStarts, nEndLine * 2);
					this.lineEnds = ArrayUtil.realloc(this.lineEnds, nEndLine * 2);
					this.lineWidths = ArrayUtil.realloc(this.lineWidths, nEndLine * 2);
				}
				this.lineWidths[nEndLine] = nMedianWidth;

				if (nMedianWidth > nStringWidth) {
					nStringWidth = nMedianWidth;
				}
				//Store this line
				this.lineStarts[nEndLine] = nStart;
				this.lineEnds[nEndLine] = nEnd;

				//Advance
				nStart = nEnd;
				char ch;

				while (true) {
					ch = charAtOrNul(text, nStart);

					if (ch == '\r') {
						// a CR, or a CR LF pair, ends the line
						nStart++;

						if (charAtOrNul(text, nStart) == '\n') {
							nStart++;
						}
						break;
					}
					if (ch == '\n') {
						nStart++;

						break;
					}
					if (!Character.isWhitespace(ch)) {
						break;
					}
					nStart++;
				}

				// The loop ends once the remaining text is used up. nEndLine is then the index of
				// the last stored line, not a count.
				if (nStart == nLen) {
					break;
				}
				nEndLine++;
			}
		} else {
			// Without WORDBREAK the whole buffer is one line, even if it contains line-break
			// characters.
			nStringWidth = this.getTextExtentX(text);
			this.lineWidths[0] = nStringWidth;
			this.lineStarts[0] = 0;
			this.lineEnds[0] = nLen;
		}
		//nEndLine = index of the last line in the arrays
		int nIncCTLHeight = this.getTextHeight() * (nEndLine + 1);

		//Set up shortcut position to calculate only
		if ((flags & DeviceContextBase.CALCRECT) != 0) {
			// With CALCRECT nothing is drawn. Only rc.bottom is written, plus rc.right when
			// CALCWIDTH is also set.
			rc.bottom = rc.top + nIncCTLHeight;

			if ((flags & DeviceContextBase.CALCWIDTH) != 0) {
				rc.right = rc.left + nStringWidth;
			}
			return;
		}
		//Now display all the strings
		int nXPos = 0;
		int nYPos = rc.top;

		if ((flags & DeviceContextBase.VCENTER) != 0) {
			// Centers the block in the box. For example, top 0, bottom 100 and height 48 give a
			// start of 26.
			nYPos = (rc.top + rc.bottom) / 2 - (nIncCTLHeight / 2);
		} else {
			if ((flags & DeviceContextBase.BOTTOM) != 0) {
				nYPos = rc.bottom - nIncCTLHeight;
			}
		}
		//ascent as the baseline
		nYPos += this.getTextAscent();

		//Am I allowed to display all the text lines in this rectangle?
		boolean bNeedsRestore = ((nIncCTLHeight > rc.getHeight()) || (nStringWidth > nWidth));

		if (bNeedsRestore) {
			this.saveClip(rc);
		}
		//Display each line in turn
		for (int i = 0;;) {
			nStringWidth = this.lineWidths[i];
			nXPos = rc.left;

			if ((flags & DeviceContextBase.CENTER) != 0) {
				nXPos = (rc.left + rc.right) / 2 - (nStringWidth / 2);
			} else {
				if ((flags & DeviceContextBase.RIGHT) != 0) {
					nXPos = rc.right - nStringWidth;
				}
			}
			int nStart = this.lineStarts[i];
			int nEnd = this.lineEnds[i];
			nLen = nEnd - nStart;

			// Every line except the last is justified. The last line falls through to plain
			// output.
			if ((i < nEndLine) && ((flags & DeviceContextBase.JUSTIFY) != 0)) {
				//Perform justified output

				//Determine total width of words for later;
				int nNumWordTokens = 0;
				int nTotalWordWidth = 0;
				int nwnStart = nStart;

				for (int j = nStart;; j++) {
					if (j == nEnd) {
						break;
					}
					char c = text.charAt(j);

					if (c == ' ') {
						nNumWordTokens++;
						nTotalWordWidth += this.getTextExtentX(text, nwnStart, j - nwnStart);
						nwnStart = j + 1;
					}
				}

				//Determine per char inc amount
				nTotalWordWidth += this.getTextExtentX(text, nwnStart, nEnd - nwnStart);

				//Spaces to stretch and spread over line
				double dSpacesPerToken = (nNumWordTokens == 0)? 0 : (((double) (nWidth - nTotalWordWidth))
					/ nNumWordTokens);
				// The position is accumulated as a double and rounded only when drawing, so
				// rounding does not build up across words.
				double dXPos = nXPos;
				nwnStart = nStart;

				//Display each word of this line
				for (int j = nStart;;) {

					if (j == nEnd) {
						this.drawChars(text, nwnStart, j - nwnStart, (int) (dXPos + 0.5), nYPos);

						break;
					}
					char c = text.charAt(j);

					if (c == ' ') {
						//Display the preceding string
						this.drawChars(text, nwnStart, j - nwnStart, (int) (dXPos + 0.5), nYPos);
						dXPos += this.getTextExtentX(text, nwnStart, j - nwnStart);
						nwnStart = j + 1;
						dXPos += dSpacesPerToken;
					}
					j++;
				}
			} else {
				this.drawChars(text, nStart, nLen, nXPos, nYPos);
			}
			i++;

			if (i > nEndLine) {
				break;
			}
			nYPos += this.getTextHeight();
		}

		if (bNeedsRestore) {
			this.restoreClip();
		}

	}

	public void drawText(CharBuffer text, IntRect rc, long flags, FontRunList fontRuns) {
		this.getMultiFontTextView().drawText(this, text, rc, flags, fontRuns);
	}

	/**
	 * Draws a run of characters with any underline or strikeout of the current font.
	 */
	public void drawChars(CharBuffer text, int nStrPos, int nLen, int cx, int cly) {

		if (nLen == 0) {
			return;
		}
		this.drawText(text.m_chars, nStrPos, nLen, cx, cly);

		//Draw the underline or strikeout
		if ((this.m_curFont.m_bStrikeout) || (this.m_curFont.m_bUnderline)) {
			// This replaces the current pen with a solid pen in the text color as a side effect.
			this.setPen(1, 1, this.m_iTextPalIndex);
			int right = cx + this.getTextExtentX(text, nStrPos, nLen);

			if (this.m_curFont.m_bUnderline) {
				// The underline sits half the descent below the baseline. The strikeout below sits
				// a third of the ascent above it.
				this.drawLine(cx, cly + this.getTextDescent() / 2, right, cly + this.getTextDescent() / 2);
			}
			if (this.m_curFont.m_bStrikeout) {
				this.drawLine(cx, cly - this.getTextAscent() / 3, right, cly - this.getTextAscent() / 3);
			}
		}
	}

	public void drawChars(CharBuffer text, int nStrPos, int nLen, int x, int y, double angle) {
		// The rotated path needs both a nonzero angle and CANROTATETEXT. Otherwise the angle is
		// ignored and the text is drawn flat.
		if ((angle != 0) && this.canRotateText()) {
			if (nLen == 0) {
				return;
			}
			this.drawText(text.m_chars, nStrPos, nLen, x, y, angle);

			//Draw the underline or strikeout
			if ((this.m_curFont.m_bStrikeout) || (this.m_curFont.m_bUnderline)) {
				// This also replaces the current pen as a side effect.
				this.setPen(1, 20, this.m_iTextPalIndex);
				// The angle is in radians, as Math.sin expects. The strikeout start is shifted
				// across the text direction by the descent minus half the text height.
				double sin = Math.sin(angle);
				double cos = Math.cos(angle);
				int textWidth = this.getTextExtentX(text, nStrPos, nLen);

				if (this.m_curFont.m_bUnderline) {
					this.drawLine(x, y, (int) (x + (textWidth * cos) + 0.5), (int) (y + (textWidth * sin) + 0.5));
				}
				if (this.m_curFont.m_bStrikeout) {
					x = (int) (x - (sin * this.getTextDescent()) + (sin * (this.getTextHeight() / 2)) + 0.5);
					y = (int) (y + (cos * this.getTextDescent()) - (cos * (this.getTextHeight() / 2)) + 0.5);
					this.drawLine(x, y, (int) (x + (textWidth * cos) + 0.5), (int) (y + (textWidth * sin) + 0.5));
				}
			}
		} else {
			this.drawChars(text, nStrPos, nLen, x, y);
		}
	}

	/**
	 * Gets the current pen object.
	 */
	public AbstractColor getCurrentPen() {
		return this.m_curPen;
	}

	/**
	 * Gets the current fill object.
	 */
	public FillStyle getCurrentBrush() {
		return this.m_curBrush;
	}

	/**
	 * Gets the current font object.
	 */
	public Font getCurrentFont() {
		return this.m_curFont;
	}

	protected boolean equalFont(Font font) {

		// An index of -1 on the current color marks the cached font as invalid, so it never counts
		// as equal. A null current name skips the name check.
		boolean same = (this.m_curFont.m_color.getIndex() != -1) && (this.m_curFont.m_nHeight == font.m_nHeight)
			&& (this.m_curFont.m_bBold == font.m_bBold) && (this.m_curFont.m_bItalic == font.m_bItalic)
			&& ((this.m_curFont.m_name == null) || (this.m_curFont.m_name.equals(font.m_name)));

		// The comparison must run before this copy. After it, m_curFont always holds the new font,
		// and the result describes the previous one.
		this.m_curFont.copy(font);

		return same;
	}

	/**
	 * Sets the current font, and updates point sizes.
	 */
	public void setFont(Font font, int scale, int fontRes) {
		if (font == null) {
			this.fontScaleOverride = -1;
			this.fontResOverride = -1;
			this.lastScale = -1;
			// Resetting the overrides and marking the color invalid forces the next non-null
			// setFont to call setFnt again.
			this.m_curFont.m_color = new ColorRef(-1);
		} else {

			this.m_iTextPalIndex = font.m_color.getIndex();

			// setFnt is reached when the font, the scale or resolution overrides, or the context
			// scale changed since the last call. A setScale call alone therefore forces a reload
			// on the next setFont.
			if (!this.equalFont(font) || (scale != this.fontScaleOverride)
				|| (fontRes != this.fontResOverride) || this.getScale() != this.lastScale) {
				this.fontScaleOverride = scale;
				this.fontResOverride = fontRes;
				this.lastScale = this.getScale();

				this.setFnt(font, scale, fontRes);
			}
		}
	}

	/**
	 * Returns the font resolution.
	 */
	public int getFontRes() {
		// Without an override, the font resolution is the current scaled Y resolution.
		return (this.fontResOverride != -1)? this.fontResOverride : this.getLogPixelsY();
	}

	/**
	 * Returns the font scale.
	 */
	public int getFontScale() {
		return (this.fontScaleOverride != -1)? this.fontScaleOverride : 100;
	}

	/**
	 * Sets the active image map to use.
	 */
	public void setImageMap(ImageMap imageMap) {
		this.imageMap = imageMap;
	}

	/**
	 * Returns the active image map being used.
	 */
	public ImageMap getImageMap() {
		return this.imageMap;
	}

	/**
	 * Returns true if this device context is generating image map info, false otherwise.
	 */
	public boolean isGeneratingImageMap() {
		return this.imageMap != null;
	}

	/**
	 * Makes the parent of the current image map the active one.
	 */
	public void collapseImageMap() {
		// There must be a current image map that has a parent.
		if ((this.imageMap == null) || (this.imageMap.getParent() == null)) {
			throw new AssertionError();
		}

		this.imageMap = this.imageMap.getParent();
	}

	/**
	 * Scales brushes or not.
	 */
	public boolean isScaleBrushes() {
		return this.scaleBrushes;
	}

	/**
	 * Sets whether brushes are scaled.
	 */
	public void setScaleBrushes(boolean scaleBrushes) {
		this.scaleBrushes = scaleBrushes;
	}

	/**
	 * Returns the bytes of the current brush pattern, if any.
	 */
	public int[] getCurrentBrushBytes() {
		return null;
	}

	/**
	 * Gets the brush width.
	 */
	public int getCurrentBrushWidth() {
		return -1;
	}

	/**
	 * Gets the brush height.
	 */
	public int getCurrentBrushHeight() {
		return -1;
	}

	/**
	 * Draws a filled pie slice of the specified oval.
	 */
	public void fillPieSlice(double x, double y, double width, double height, double startAngle, double arcAngle) {
		// Does nothing by default; subclasses may override.
	}

	/**
	 * Draws a pie slice of the specified oval.
	 */
	public void framePieSlice(double x, double y, double width, double height, double startAngle, double arcAngle) {
		// Does nothing by default; subclasses may override.
	}

	/**
	 * Draws a pie slice of the specified oval.
	 */
	public void pieSlice(double x, double y, double width, double height, double startAngle, double arcAngle) {
		if (!this.m_curBrush.isHollow()) {
			this.fillPieSlice(x, y, width, height, startAngle, arcAngle);
		}
		if (!this.m_curPen.isNull()) {
			this.framePieSlice(x, y, width, height, startAngle, arcAngle);
		}
	}

	/**
	 * Getter for the group field.
	 * @return group
	 */
	public CellGroup getGroup() {
		return this.group;
	}

	/**
	 * Returns zero if a line of the given weight has an even, positive
	 * device width, one otherwise.
	 * @param line the line style definition
	 * @return zero or one
	 */
	public int getLineOffsetX(Pen line) {
		final int penWidth = this.twips2DeviceX(line.getWeight());
		// For example, a 30-twip weight at 96 dpi is 2 px, giving 0. A 15-twip weight is 1 px, and
		// a 0 px weight gives 1.
		return ((penWidth > 0) && ((penWidth % 2) == 0))? 0 : 1;
	}

	/**
	 * Returns zero if a line of the given weight has an even, positive
	 * device width, one otherwise.
	 * @param line the line style definition
	 * @return zero or one
	 */
	public int getLineOffsetY(Pen line) {
		final int penWidth = this.twips2DeviceY(line.getWeight());
		return ((penWidth > 0) && ((penWidth % 2) == 0))? 0 : 1;
	}

	/**
	 * Uses long math so value × percent cannot overflow an int. The result truncates toward zero,
	 * so 7 at 50% gives 3.
	 */
	private static int percentOf(int value, int percent) {
		return (int) (((long) value) * (long) percent / ((long) 100));
	}

	/**
	 * Scale the given value by the given percent value.
	 *
	 * @param value the value to scale
	 * @param percent the percentage to scale with. e.g. 100% does nothing.
	 * @param round if true, calculates to a double then rounds, otherwise performs integer math
	 */
	protected static int scale(int value, int percent, boolean round) {
		// At 100 both paths return value unchanged.
		if (percent == 100) {
			return value;
		}
		return round? DeviceContextBase.roundScaled(value, percent) : DeviceContextBase.percentOf(value, percent);
	}

	/**
	 * @param percent the percentage to take
	 * @param round if true, calculates to a double then rounds, otherwise performs integer math
	 * @return percentage of the text height
	 */
	public int getPercentOfTextHeight(int percent, boolean round) {
		return DeviceContextBase.scale(this.getTextHeight(), percent, round);
	}

	/**
	 * @param percent the percentage to take
	 * @param round if true, calculates to a double then rounds, otherwise performs integer math
	 * @return percentage of the text ascent
	 */
	public int getPercentOfTextAscent(int percent, boolean round) {
		return DeviceContextBase.scale(this.getTextAscent(), percent, round);
	}

	public int getCenterX(int x, int width, boolean round) {
		// Without rounding, integer division truncates, so width 7 adds 3.
		return x + (round? DeviceContextBase.round(width / 2d) : (width / 2));
	}

	public int getCenterY(int y, int height, boolean round) {
		return y + (round? DeviceContextBase.round(height / 2d) : (height / 2));
	}

	public int getLeftFromCenter(int cx, int width, boolean round) {
		return cx - (round? DeviceContextBase.round(width / 2d) : (width / 2));
	}

	public int getTopFromCenter(int cy, int height, boolean round) {
		return cy - (round? DeviceContextBase.round(height / 2d) : (height / 2));
	}

	public double twips2DrawX(double twips) {
		return this.twips2DeviceX(twips);
	}

	public int twips2DrawX(int twips) {
		return this.twips2DeviceX(twips);
	}

	public double twips2DrawY(double twips) {
		return this.twips2DeviceY(twips);
	}

	public int twips2DrawY(int twips) {
		return this.twips2DeviceY(twips);
	}

	public double device2DrawX(double x) {
		return x;
	}

	public int device2DrawX(int x) {
		return x;
	}

	public double device2DrawY(double y) {
		return y;
	}

	public int device2DrawY(int y) {
		return y;
	}

	public double draw2TwipsX(double x) {
		return this.device2TwipsX(x);
	}

	public int draw2TwipsX(int x) {
		return this.device2TwipsX(x);
	}

	public double draw2TwipsY(double y) {
		return this.device2TwipsY(y);
	}

	public int draw2TwipsY(int y) {
		return this.device2TwipsY(y);
	}

	public double draw2DeviceX(double x) {
		return x;
	}

	public int draw2DeviceX(int x) {
		return x;
	}

	public double draw2DeviceY(double y) {
		return y;
	}

	public int draw2DeviceY(int y) {
		return y;
	}

	/**
	 * @param font
	 * @param scale %
	 * @param res
	 * @return ascent+descent, in device units (e.g. pixels)
	 */
	protected int getFontHeight(Font font, int scale, int res) {
		// Font height is in twips: height × res / 1440. For example, 240 twips at 96 give 16 px.
		double height = (double) font.m_nHeight * res; //double: avoid integer overflow
		if (scale != 100) {
			final int resolution = this.getLogPixelsY();
			final int scaledRes = DeviceContextBase.roundScaled(resolution, scale);
			// The scale is treated as already applied when res equals the current Y resolution
			// scaled by scale. In that case it is not applied a second time.
			final boolean doScale = (scaledRes != res);
			return doScale? DeviceContextBase.roundScaled(height / 1440d, scale) : DeviceContextBase.round(height / 1440d);
		} else {
			return DeviceContextBase.round(height / 1440d);
		}
	}

	private static IntPoint[] topLeftCorner(int x, int y, int width, int height, int topLeftRadius) {
		IntPoint[] topLeft;
		// A zero radius gives the square corner point. Otherwise the corner is cut by a straight
		// edge running radius pixels along each side.
		if (topLeftRadius == 0) {
			topLeft = new IntPoint[1];
			topLeft[0] = new IntPoint(x, y);
		} else {
			topLeft = new IntPoint[2];
			topLeft[0] = new IntPoint(x, y + topLeftRadius);
			topLeft[1] = new IntPoint(x + topLeftRadius, y);
		}
		return topLeft;
	}

	private static IntPoint[] topRightCorner(int x, int y, int width, int height, int topRightRadius) {
		IntPoint[] topRight;
		if (topRightRadius == 0) {
			topRight = new IntPoint[1];
			topRight[0] = new IntPoint(x + width, y);
		} else {
			topRight = new IntPoint[2];
			topRight[0] = new IntPoint(x + width - topRightRadius, y);
			topRight[1] = new IntPoint(x + width, y + topRightRadius);
		}
		return topRight;
	}

	private static IntPoint[] bottomLeftCorner(int x, int y, int width, int height, int bottomLeftRadius) {
		IntPoint[] bottomLeft;
		if (bottomLeftRadius == 0) {
			bottomLeft = new IntPoint[1];
			bottomLeft[0] = new IntPoint(x, y + height);
		} else {
			bottomLeft = new IntPoint[2];
			bottomLeft[0] = new IntPoint(x + bottomLeftRadius, y + height);
			bottomLeft[1] = new IntPoint(x, y + height - bottomLeftRadius);
		}
		return bottomLeft;
	}

	private static IntPoint[] bottomRightCorner(int x, int y, int width, int height, int bottomRightRadius) {
		IntPoint[] bottomRight;
		if (bottomRightRadius == 0) {
			bottomRight = new IntPoint[1];
			bottomRight[0] = new IntPoint(x + width, y + height);
		} else {
			bottomRight = new IntPoint[2];
			bottomRight[0] = new IntPoint(x + width, y + height - bottomRightRadius);
			bottomRight[1] = new IntPoint(x + width - bottomRightRadius, y + height);
		}
		return bottomRight;
	}

	/**
	 * Returns a set of closed polygon points using the given bounds
	 * and corner offsets.
	 * @param left left of the bounding box, device coordinates
	 * @param top top of the bounding box, device coordinates
	 * @param width width of the bounding box, device coordinates
	 * @param height height of the bounding box, device coordinates
	 * @param topLeftRadius top-left corner offset
	 * @param topRightRadius top-right corner offset
	 * @param bottomLeftRadius bottom-left corner offset
	 * @param bottomRightRadius bottom-right corner offset
	 * @return the polygon points, clockwise from the top-left corner
	 */
	public IntPoint[] getTabPoints(int left, int top, int width, int height, int topLeftRadius, int topRightRadius, int bottomLeftRadius, int bottomRightRadius) {
		final IntPoint[] topLeft = DeviceContextBase.topLeftCorner(left, top, width, height, topLeftRadius);
		final IntPoint[] topRight = DeviceContextBase.topRightCorner(left, top, width, height, topRightRadius);
		final IntPoint[] bottomLeft = DeviceContextBase.bottomLeftCorner(left, top, width, height, bottomLeftRadius);
		final IntPoint[] bottomRight = DeviceContextBase.bottomRightCorner(left, top, width, height, bottomRightRadius);

		// The order is top-left, top-right, bottom-right, bottom-left, which is clockwise. The
		// result has 4 to 8 points.
		IntPoint[] polygon = new IntPoint[topLeft.length + topRight.length + bottomRight.length
			+ bottomLeft.length];
		System.arraycopy(topLeft, 0, polygon, 0, topLeft.length);
		System.arraycopy(topRight, 0, polygon, topLeft.length, topRight.length);
		System.arraycopy(bottomRight, 0, polygon, (topLeft.length + topRight.length), bottomRight.length);
		System.arraycopy(bottomLeft, 0, polygon, (topLeft.length + topRight.length + bottomRight.length),
			bottomLeft.length);

		return polygon;
	}

	/**
	 * @param left left of the bounding box, device coordinates
	 * @param top top of the bounding box, device coordinates
	 * @param width width of the bounding box, device coordinates
	 * @param height height of the bounding box, device coordinates
	 * @param topLeftRadius top-left corner offset
	 * @param topRightRadius top-right corner offset
	 * @param bottomLeftRadius bottom-left corner offset
	 * @param bottomRightRadius bottom-right corner offset
	 */
	public void drawTab(int left, int top, int width, int height, int topLeftRadius, int topRightRadius, int bottomLeftRadius, int bottomRightRadius) {
		// Returns early when neither fill nor frame would draw anything.
		if (this.m_curBrush.isHollow() && this.m_curPen.isNull()) {
			return;
		}
		if ((topLeftRadius == 0) && (topRightRadius == 0) && (bottomLeftRadius == 0) && (bottomRightRadius == 0)) {
			// simple rectangle rendering
			this.rectangle(left, top, width, height);
			return;
		}
		// use a polygon
		final IntPoint[] polygon = this.getTabPoints(left, top, width, height, topLeftRadius, topRightRadius, bottomLeftRadius, bottomRightRadius);
		// Closing adds the first point again, so the outline is shut.
		this.polygon(polygon, polygon.length, true);
	}

	/**
	 * Clip to the closed polygon defined by the xs and ys points, within the given
	 * count.
	 * @param xs point X-coordinates
	 * @param ys point Y-coordinates
	 * @param count the number of points to use
	 */
	public abstract void clip(int xs[], int ys[], int count);

	/**
	 * @param left left of the bounding box, device coordinates
	 * @param top top of the bounding box, device coordinates
	 * @param width width of the bounding box, device coordinates
	 * @param height height of the bounding box, device coordinates
	 * @param topLeftRadius top-left corner offset
	 * @param topRightRadius top-right corner offset
	 * @param bottomLeftRadius bottom-left corner offset
	 * @param bottomRightRadius bottom-right corner offset
	 */
	public void clipTab(int left, int top, int width, int height, int topLeftRadius, int topRightRadius, int bottomLeftRadius, int bottomRightRadius) {
		final IntPoint[] polygon = this.getTabPoints(left, top, width, height, topLeftRadius, topRightRadius, bottomLeftRadius, bottomRightRadius);
		// The points go into the shared xs and ys arrays, so only pointCount entries are valid for
		// the clip.
		this.loadPoints(polygon, polygon.length, true);
		this.clip(this.xs, this.ys, this.pointCount);
	}
}
