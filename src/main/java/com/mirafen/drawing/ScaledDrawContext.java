/*
 * Forwards drawing calls, given in this context's own device units, to a wrapped logical device
 * context. Each coordinate is converted through twips: the translation offset is added, the
 * superclass turns the value into twips, and logicalDC turns twips into its own pixels. Calls that
 * fill or stroke first copy the current brush or pen to logicalDC. Text metrics come from a
 * private 96-dpi buffer context and are scaled by the ratio of the logical resolution to 96. When
 * that measured width and logicalDC's own width disagree, drawText places characters one at a time
 * with adjusted spacing so the string spans the measured width. setDC must run before the other
 * calls, since nearly all of them dereference logicalDC or bufferDC.
 */
package com.mirafen.drawing;

import com.mirafen.paint.Bounds;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.Font;
import com.mirafen.paint.IconData;
import com.mirafen.paint.ImageData;
import com.mirafen.paint.Pen;
import com.mirafen.paint.IntRect;
import com.mirafen.paint.PolyPath;
import com.mirafen.paint.Polygon;
import com.mirafen.paint.RegionRect;
import com.mirafen.paint.TextLayoutInfo;
import com.mirafen.paint.TransformMatrix;
import com.mirafen.util.CharBuffer;

public class ScaledDrawContext extends PaintContext
{

	/**
	 * Target of every drawing call. setDC sets it, and dispose only drops it without disposing it,
	 * since this class does not create it.
	 */
	private DeviceContextBase logicalDC;

	/**
	 * Created from logicalDC in setDC and fixed at 96 by 96 pixel resolution. Text metrics and the
	 * public twips conversions are measured here and then scaled, and this class disposes it.
	 */
	private DeviceContextBase bufferDC;

	/**
	 * Ratio of the logical resolution to the buffer's 96, set by updateScale and 1 until then.
	 * Example: a logical resolution of 144 gives 1.5.
	 */
	private double logicalScaleX = 1;

	private double logicalScaleY = 1;

	/**
	 * This context's device size of one logicalDC pixel, rounded and recomputed by updateScale.
	 * draw2DeviceX returns it for an argument of 1, and getLineOffsetX uses it as the thin-line
	 * correction.
	 */
	private int unitX = 1;

	private int unitY = 1;

	/**
	 * Sum of all translate calls. It is added to each coordinate before conversion and subtracted
	 * again when logicalDC values are mapped back.
	 */
	private int offsetX = 0;

	private int offsetY = 0;

	/**
	 * Grow-only per-character advance buffer reused by drawText; it can be longer than the current
	 * text.
	 */
	private int spacing[] = null;

	private TextLayoutInfo cachedLayout;

	/**
	 * UI locale that cachedLayout was fetched for; textLayout fetches again when the group's
	 * locale differs.
	 */
	private int cachedLocale = -1;

	/**
	 * Flags from the last analyzeText, one per character. It is null when no character carries the
	 * bits spaceAt or expandAt test, which makes both of them return false.
	 */
	private int charFlags[] = null;

	/**
	 * Count of characters in the last analyzed text that carry either of those bits; each
	 * character counts once.
	 */
	private int adjustableCount = 0;

	public void setDC(DeviceContextBase logical)
	{
		this.logicalDC = logical;
		if (logicalDC != null)
		{
			// A fresh buffer is created on each call. Pinning it to 96 pixels per inch gives
			// measurements a fixed base that updateScale scales from.
			bufferDC = logicalDC.createBufferedImageDC();
			bufferDC.setPixelRes(96.0, 96.0);
			init(null, null, logicalDC.getAdapter(), true, 
					logicalDC.getAdapter().getGroup());
			// Superclass setters are called directly, so resolution and scale go only into this
			// context's own state, not back into logicalDC and bufferDC as the overrides in this
			// class would send them.
			super.setPixelRes(logicalDC.getActualPixelsX(), logicalDC
					.getActualPixelsY());
			super.setScale(logicalDC.getScale());

			super.setImageMap(logicalDC.getImageMap());
		}
	}

	/**
	 * Converts logical to device X Twips.
	 * 
	 * @param x The X coordinate to be converted.
	 * @return The converted X coordinate.
	 */
	public int twips2DeviceX(int x)
	{
		// Measures on the 96-dpi buffer and then scales. Example: a buffer result of 40 with
		// logicalScaleX 1.5 returns 60.
		return scaleX(bufferDC.twips2DeviceX(x));
	}

	/**
	 * Converts logical to device Y Twips.
	 * 
	 * @param y The Y coordinate to be converted.
	 * @return The converted Y coordinate.
	 */
	public int twips2DeviceY(int y)
	{
		return scaleY(bufferDC.twips2DeviceY(y));
	}

	/**
	 * Converts device to logical X Twips.
	 * 
	 * @param x The X coordinate to be converted.
	 * @return The converted X coordinate.
	 */
	public int device2TwipsX(int x)
	{
		// Inverse of twips2DeviceX: the buffer's twips are divided by logicalScaleX before
		// rounding.
		return round(bufferDC.device2TwipsX(x) / logicalScaleX);
	}

	/**
	 * Converts device to logical Y Twips.
	 * 
	 * @param y The Y coordinate to be converted.
	 * @return The converted Y coordinate.
	 */
	public int device2TwipsY(int y)
	{
		return round(bufferDC.device2TwipsY(y) / logicalScaleY);
	}

	public DeviceContextBase createBufferedImageDC()
	{
		return logicalDC.createBufferedImageDC();
	}

	/**
	 * XOR and paint modes are set on logicalDC only.
	 */
	public void setXORMode()
	{
		logicalDC.setXORMode();
	}

	public void setPaintMode()
	{
		logicalDC.setPaintMode();
	}

	/**
	 * The percentage goes to this context and to both wrapped contexts so drawing and measuring
	 * use the same zoom; then the scale factors are refreshed.
	 */
	public void setScale(int pct)
	{
		super.setScale(pct);
		logicalDC.setScale(pct);
		bufferDC.setScale(pct);
		
		updateScale();
	}

	public void setPixelRes(int horzpels, int vertpels)
	{
		super.setPixelRes(horzpels, vertpels);
	
		updateScale();
	}

	private void updateScale()
	{
		// bufferDC is fixed at 96, so dividing by 96 gives the factor that turns buffer
		// measurements into logical ones.
		logicalScaleX = getLogicalResolutionX() / 96.0;
		logicalScaleY = getLogicalResolutionY() / 96.0;
		
		// The double overload is called on purpose: the int overload returns the cached unitX for
		// 1 and would hand back the old value.
		unitX = round(draw2DeviceX(1.0));
		unitY = round(draw2DeviceY(1.0));
	}

	private void applyFill()
	{
		logicalDC.setFill(m_curBrush);
	}

	private void applyPen()
	{
		logicalDC.setPen(m_curPen);
	}
	
	private int toDeviceX(int screen)
	{
		return round(toLogicalX(screen));
	}

	private int toDeviceY(int screen)
	{
		return round(toLogicalY(screen));
	}
	
	/**
	 * The screen value plus offset goes to twips through the superclass, then to logicalDC pixels.
	 * Nothing is rounded here, so the double drawing methods keep their fractions.
	 */
	private double toLogicalX(double screen)
	{
		return logicalDC.twips2DeviceX(super.device2TwipsX(screen + offsetX));
	}

	private double toLogicalY(double screen)
	{
		return logicalDC.twips2DeviceY(super.device2TwipsY(screen + offsetY));
	}
	
	private int toDeviceWidth(int screen, int width)
	{
		// Width is the difference of the converted edges, not a converted width, so a shape ending
		// at x and one starting at x meet on the same logical pixel despite rounding. A positive
		// width that rounds to 0 becomes 1; zero and negative widths pass through unchanged.
		int w = toDeviceX(screen + width) - toDeviceX(screen);
		// to avoid invisible lines when really zoomed out (0)
		if(width > 0 && w < 1) w = 1;
		return w;
	}

	private int toDeviceHeight(int screen, int height)
	{
		int h = toDeviceY(screen + height) - toDeviceY(screen);
		// to avoid invisible lines when really zoomed out (0)
		if(height > 0 && h < 1) h = 1;
		return h;
	}

	/**
	 * Like toDeviceWidth, but unrounded and without the 1-pixel minimum.
	 */
	private double spanX(double screen, double width)
	{
		return (toLogicalX(screen + width) - toLogicalX(screen));
	}

	private double spanY(double screen, double height)
	{
		return (toLogicalY(screen + height) - toLogicalY(screen));
	}
	
	public void fillRect(int x, int y, int width, int height)
	{
		// The current brush is copied to logicalDC before each fill so the fill uses this
		// context's brush.
		applyFill();
		logicalDC.fillRect(toDeviceX(x), toDeviceY(y), 
				toDeviceWidth(x, width), toDeviceHeight(y, height));
	}

	public void fillRect(int x, int y, int width, int height, int fillcolor,
			int type)
	{
		applyFill();
		logicalDC.fillRect(toDeviceX(x), toDeviceY(y), toDeviceWidth(x, width),
				toDeviceHeight(y, height), fillcolor, type);
	}

	public void frameRect(int x, int y, int width, int height)
	{
		applyPen();
		logicalDC.frameRect(toDeviceX(x), toDeviceY(y), toDeviceWidth(x, width),
				toDeviceHeight(y, height));
	}

	public void rectangle(int x, int y, int width, int height)
	{
		applyFill();
		applyPen();
		logicalDC.rectangle(toDeviceX(x), toDeviceY(y), toDeviceWidth(x, width),
				toDeviceHeight(y, height));
	}

	/**
	 * Only the offset changes and nothing is forwarded; the shift takes effect when later
	 * coordinates are converted.
	 */
	public void translate(int dx, int dy)
	{
		offsetX += dx;
		offsetY += dy;
	}

	public void fillArc(int x, int y, int width, int height, int startAngle,
			int arcAngle)
	{
		applyFill();
		logicalDC.fillArc(toDeviceX(x), toDeviceY(y), 
				toDeviceWidth(x, width), toDeviceHeight(y, height), 
				startAngle, arcAngle);
	}

	public void frameArc(int x, int y, int width, int height, int startAngle,
			int arcAngle)
	{
		applyPen();
		logicalDC.frameArc(toDeviceX(x), toDeviceY(y), toDeviceWidth(x, width),
			toDeviceHeight(y, height), startAngle, arcAngle);
	}

	public void arc(int x, int y, int width, int height, int startAngle,
			int arcAngle)
	{
		applyFill();
		applyPen();
		logicalDC.arc(toDeviceX(x), toDeviceY(y), toDeviceWidth(x, width), 
				toDeviceHeight(y, height), startAngle, arcAngle);
	}

	public void fillOval(int x, int y, int width, int height)
	{
		applyFill();
		logicalDC.fillOval(toDeviceX(x), toDeviceY(y), toDeviceWidth(x, width),
			toDeviceHeight(y, height));
	}

	public void frameOval(int x, int y, int width, int height)
	{
		applyPen();
		logicalDC.frameOval(toDeviceX(x), toDeviceY(y), toDeviceWidth(x, width),
			toDeviceHeight(y, height));
	}

	public void oval(int x, int y, int width, int height)
	{
		applyFill();
		applyPen();
		logicalDC.oval(toDeviceX(x), toDeviceY(y), toDeviceWidth(x, width),
			toDeviceHeight(y, height));
	}

	public void setClipRect(int x, int y, int width, int height)
	{
		// The clip is set in logicalDC pixels and converted exactly like drawn shapes, so clipping
		// and drawing line up.
		logicalDC.setClipRect(toDeviceX(x), toDeviceY(y), toDeviceWidth(x, width),
			toDeviceHeight(y, height));
	}

	
	/**
	 * Maps logicalDC pixels back to this context: logicalDC to twips, the superclass to its device
	 * units, then the offset is taken off the position. Width and height are converted as lengths,
	 * not as edge differences, and carry no offset.
	 */
	private Bounds toDeviceBounds(Bounds bounds)
	{
		Bounds output = new Bounds();
		output.x = super.twips2DeviceX(logicalDC.device2TwipsX(bounds.x)) - offsetX;
		output.y = super.twips2DeviceY(logicalDC.device2TwipsY(bounds.y)) - offsetY;
		output.width = super.twips2DeviceX(logicalDC.device2TwipsX(bounds.width));
		output.height = super.twips2DeviceY(logicalDC.device2TwipsY(bounds.height));
		
		return output;
	}
	/**
	 * The result is in this context's translated coordinates, the same space setClipRect takes.
	 */
	public Bounds getClipBounds()
	{		
		return toDeviceBounds(logicalDC.getClipBounds());
	}

	public void saveClipArea()
	{
		logicalDC.saveClipArea();
	}

	public void restoreClipArea()
	{
		logicalDC.restoreClipArea();
	}

	

	/**
	 * Returns a new array and leaves the caller's unchanged. It converts every element, not only
	 * the first npoints.
	 */
	private int[] toDeviceXs(int[] screen)
	{
		int[] output = new int[screen.length];
		for(int i = 0; i < screen.length; i ++)
		{
			output[i] = toDeviceX(screen[i]);
		}
		return output;
	}
	
	private int[] toDeviceYs(int[] screen)
	{
		int[] output = new int[screen.length];
		for(int i = 0; i < screen.length; i ++)
		{
			output[i] = toDeviceY(screen[i]);
		}
		return output;
	}
	
	public void fillPolygon(int[] xpoints, int[] ypoints, int npoints, int fillcolor)
	{
		applyFill();
		logicalDC.fillPolygon(toDeviceXs(xpoints), toDeviceYs(ypoints), npoints, fillcolor);
	}

	public void polyLine(int[] xpoints, int[] ypoints, int npoints)
	{
		applyPen();
		logicalDC.polyLine(toDeviceXs(xpoints), toDeviceYs(ypoints), npoints);
	}

	public void polygon(int[] xpoints, int[] ypoints, int npoints)
	{
		applyFill();
		applyPen();
		logicalDC.polygon(toDeviceXs(xpoints), toDeviceYs(ypoints), npoints);
	}

	/**
	 * npoints is copied unchanged, and the point arrays are converted into new arrays.
	 */
	private PolyPath toDevicePolygon(Polygon logical)
	{
		PolyPath output = new PolyPath();
		output.npoints = logical.npoints;
		output.xpoints = toDeviceXs(logical.xpoints);
		output.ypoints = toDeviceYs(logical.ypoints);
		return output;
	}
	
	public void fillPolygon(PolyPath polygon)
	{
		applyFill();
		logicalDC.fillPolygon(toDevicePolygon(polygon));
	}

	public void framePolygon(PolyPath polygon)
	{
		applyPen();
		logicalDC.framePolygon(toDevicePolygon(polygon));
	}

	public void polygon(PolyPath polygon)
	{
		applyFill();
		applyPen();
		logicalDC.polygon(toDevicePolygon(polygon));
	}
	
	public void line(int x1, int y1, int x2, int y2)
	{
		applyPen();
		logicalDC.line(toDeviceX(x1), toDeviceY(y1), toDeviceX(x2), toDeviceY(y2));
	}


	public void copyArea(int x, int y, int width, int height, int destX,
			int destY)
	{
		// The destination is converted as a position, with the offset applied just as for the
		// source.
		logicalDC.copyArea(toDeviceX(x), toDeviceY(y), toDeviceWidth(x, width), 
				toDeviceHeight(y, height),	toDeviceX(destX), toDeviceY(destY));
	}

	public Object getGraphics()
	{
		// No underlying graphics object is exposed; callers get null.
		return null;
	}

	/**
	 * Reallocates only when the buffer is too small, so earlier contents past nchars may remain.
	 * drawText fills the first nchars before reading them.
	 */
	private int[] spacingBuffer(int nchars)
	{
		if (spacing == null || spacing.length < nchars)
		{
			spacing = new int[nchars];
		}
		return spacing;
	}
	
	TextLayoutInfo textLayout()
	{
		// Cached per UI locale of the group; a change of locale replaces the cached layout on the
		// next call.
		if (cachedLayout == null || cachedLocale != getGroup().getUILocale())
		{
			cachedLocale = getGroup().getUILocale();
			cachedLayout = TextLayoutInfo.getTextLayoutInfo(cachedLocale);
		}
		return cachedLayout;
	}

	private boolean analyzeText(char chars[], int offset, int length)
	{
		// Returns false for a length of 1 or less, and also when any character has bit 0x10000000,
		// clearing the flags; drawText then draws the whole string in one call. Otherwise it
		// counts characters with the spaceAt or expandAt bit and returns true, dropping the flags
		// when the count is 0.
		if (length <= 1)
			return false;
		CharBuffer text = new CharBuffer(chars, offset, length);
		charFlags = textLayout().getTextLayoutInfo(null, text);
		adjustableCount = 0;
		for (int i = 0; i < charFlags.length; i++)
		{
			if ((charFlags[i] & 0x10000000) != 0)
			{
				charFlags = null;
				adjustableCount = 0;
				return false;
			}
			else if ((charFlags[i] & 0x200000) != 0)
			{
				adjustableCount++;
			}
			else if ((charFlags[i] & 0x400000) != 0)
			{
				adjustableCount++;
			}
		}
		if (adjustableCount == 0)
		{
			charFlags = null;
		}
		return true;
	}

	private boolean spaceAt(int index)
	{
		return charFlags != null && (charFlags[index] & 0x200000) != 0;
	}

	private boolean expandAt(int index)
	{
		return charFlags != null && (charFlags[index] & 0x400000) != 0;
	}
	
	public void drawText(char[] chars, int offset, int length, int x_inches,
			int y_inches)
	{
		// Only the origin is converted; the drawn extent comes from logicalDC's own font metrics.
		int xpos = toDeviceX(x_inches);
		int ypos = toDeviceY(y_inches);
		if (length <= 1)
		{
			logicalDC.drawText(chars, offset, length, xpos, ypos);
		}
		else
		{
			// The width measured through bufferDC and scaled, then converted with toDeviceX, is
			// the target. actualWidth is what logicalDC would draw, and when the two match the
			// string is drawn in one call.
			int approxWidth = toDeviceX(getTextWidth(chars, offset, length));
			int actualWidth = logicalDC.getTextWidth(chars, offset, length);
			if (approxWidth == actualWidth)
			{
				logicalDC.drawText(chars, offset, length, xpos, ypos);
			}
			else
			{
				double displacement = approxWidth - actualWidth;
				// Per-character placement needs analyzeText to succeed and at least two characters
				// without either bit, since that count minus one is the divisor below.
				boolean intlTextSupport = analyzeText(chars, offset, length)
						&& length - adjustableCount - 1 > 0;
				if (intlTextSupport)
				{
					int spacing[] = spacingBuffer(length);
					int totalWidth = 0;
					// Each advance starts as logicalDC's width for that character, or 0 for a
					// character with the spaceAt bit.
					for (int i = 0; i < length; i++)
					{
						spacing[i] = spaceAt(i) ? 0 : logicalDC
								.getTextWidth(chars[offset + i]);
						totalWidth += spacing[i];
					}
					displacement = approxWidth - totalWidth;
					// The gap is shared out evenly by integer division, and the remainder is then
					// fixed one pixel at a time. Example: approxWidth 110 and six plain characters
					// summing to 100 give divisor 5 and shift 2. Every advance grows by 2, the sum
					// becomes 112, and displacement is left at -2.
					int amountToShift = (int) displacement
							/ (length - adjustableCount - 1);
					if (amountToShift != 0)
					{
						totalWidth = 0;
						for (int i = 0; i < length; i++)
						{
							spacing[i] += spaceAt(i) ? 0 : amountToShift;
							totalWidth += spacing[i];
						}
						displacement = approxWidth - totalWidth;
					}
					if (displacement != 0)
					{
						// The remainder is spread at a stride. With divisor 5 and displacement -2
						// the stride is 2, so characters 0 and 2 each lose one pixel and the sum
						// reaches 110.
						int granularity = (length - adjustableCount - 1)
								/ Math.abs((int) displacement);
						for (int i = 0; i < length; i += granularity)
						{
							if (!spaceAt(i))
							{
								if (displacement < 0)
								{
									spacing[i]--;
									displacement++;
								}
								else
								{
									spacing[i]++;
									displacement--;
								}
							}
							if (displacement == 0)
								break;
						}
						// If the stride pass ends with pixels left over, for example because it
						// landed on characters with the spaceAt bit, a pass from the end adds or
						// removes the rest.
						if (displacement != 0)
						{
							for (int i = length - 1; i >= 0; --i)
							{
								if (!spaceAt(i))
								{
									if (displacement < 0)
									{
										spacing[i]--;
										displacement++;
									}
									else
									{
										spacing[i]++;
										displacement--;
									}
								}
								if (displacement == 0)
									break;
							}
						}
					}
					// Draws piece by piece. narrowCount tracks i as the index into spacing, while
					// offset and xpos are moved forward as cursors.
					int narrowCount = 0;
					int i = 0;
					while (i < length)
					{
						// A character with the expandAt bit is drawn in one call together with the
						// two characters before it, or the one before it. The pen then moves by
						// the spacing of the group's characters before it, not by its own.
						if (adjustableCount > 0 && i < length-2 && expandAt(i + 2))
						{
							logicalDC.drawText(chars, offset, 3, xpos, ypos);
							i += 3;
							offset += 3;
							xpos += spacing[narrowCount]
									+ spacing[narrowCount + 1];
							narrowCount += 3;
						}
						else if (adjustableCount > 0 && i < length-1 && expandAt(i + 1))
						{
							logicalDC.drawText(chars, offset, 2, xpos, ypos);
							i += 2;
							offset += 2;
							xpos += spacing[narrowCount];
							narrowCount += 2;
						}
						else
						{
							logicalDC.drawText(chars, offset, 1, xpos, ypos);
							i++;
							offset++;
							xpos += spacing[narrowCount];
							narrowCount++;
						}
					}
				}
				else
				{	
					logicalDC.drawText(chars, offset, length, xpos, ypos);
				}
			}
		}
	}

	public void drawText(char[] chars, int offset, int length, int x_inches,
			int y_inches, double radians)
	{
		int xpos = toDeviceX(x_inches);
		int ypos = toDeviceY(y_inches);
		// Spacing adjustment applies only to a rotation of exactly plus or minus PI/2 with more
		// than one character; any other angle is drawn in one call.
		if (length > 1 && Math.PI / 2 == Math.abs(radians))
		{
			// rot is 3 for PI/2 and 2 for -PI/2. It selects the rotated width measurement and,
			// further down, the direction along y.
			byte rot = (byte) (radians >= 0 ? 3 : 2);
			int approxWidth = toDeviceX(getTextWidthWithRotation(chars, offset,
					length, rot));
			int actualWidth = logicalDC.getTextWidthWithRotation(chars, offset,
					length, rot);
			if (approxWidth == actualWidth)
			{
				logicalDC.drawText(chars, offset, length, xpos, ypos, radians);

			}
			else
			{
				double displacement = approxWidth - actualWidth;
				boolean intlTextSupport = analyzeText(chars, offset, length)
						&& length - adjustableCount - 1 > 0;
				if (intlTextSupport)
				{
					int spacing[] = spacingBuffer(length);
					int totalWidth = 0;
					for (int i = 0; i < length; i++)
					{
						spacing[i] = spaceAt(i) ? 0 : logicalDC
								.getTextWidth(chars[offset + i]);
						totalWidth += spacing[i];
					}
					displacement = approxWidth - totalWidth;
					int amountToShift = (int) displacement
							/ (length - adjustableCount - 1);
					if (amountToShift != 0)
					{
						totalWidth = 0;
						// Unlike the horizontal drawText, the shift skips the last character. With
						// the earlier example, the five shifted advances add 10, the sum is 110,
						// and no remainder is left.
						for (int i = 0; i < length - 1; i++)
						{
							spacing[i] += spaceAt(i) ? 0 : amountToShift;
							totalWidth += spacing[i];
						}
						displacement = approxWidth - (totalWidth + spacing[length - 1]);
					}
					if (displacement != 0)
					{
						int granularity = (length - adjustableCount - 1)
								/ Math.abs((int) displacement);
						for (int i = 0; i < length; i += granularity)
						{
							if (!spaceAt(i))
							{
								if (displacement < 0)
								{
									spacing[i]--;
									displacement++;
								}
								else
								{
									spacing[i]++;
									displacement--;
								}
							}
							if (displacement == 0)
								break;
						}
						if (displacement != 0)
						{
							for (int i = length - 1; i >= 0; --i)
							{
								if (!spaceAt(i))
								{
									if (displacement < 0)
									{
										spacing[i]--;
										displacement++;
									}
									else
									{
										spacing[i]++;
										displacement--;
									}
								}
								if (displacement == 0)
									break;
							}
						}
					}
					int narrowCount = 0;
					int i = 0;
					// Rotated text advances along y: ypos grows for rot 3 and shrinks for rot 2.
					byte direction = (byte) (rot == 2 ? -1 : 1);
					while (i < length)
					{
						if (adjustableCount > 0 && i < length-2 && expandAt(i + 2))
						{
							logicalDC.drawText(chars, offset, 3, xpos, ypos,
									radians);
							i += 3;
							offset += 3;
							ypos += direction
									* (spacing[narrowCount] + spacing[narrowCount + 1]);
							narrowCount += 3;
						}
						else if (adjustableCount > 0 && i < length-1 && expandAt(i + 1))
						{
							logicalDC.drawText(chars, offset, 2, xpos, ypos,
									radians);
							i += 2;
							offset += 2;
							ypos += direction * spacing[narrowCount];
							narrowCount += 2;
						}
						else
						{
							logicalDC.drawText(chars, offset, 1, xpos, ypos,
									radians);
							i++;
							offset++;
							ypos += direction * spacing[narrowCount];
							narrowCount++;
						}
					}
				}
				else
				{
					logicalDC.drawText(chars, offset, length, xpos, ypos, radians);
				}
			}
		}
		else
		{
			logicalDC.drawText(chars, offset, length, xpos, ypos, radians);
		}
	}

	

	public int getAverageCharWidth()
	{
		assert logicalDC != null;
		// All font metrics come from bufferDC and are scaled by the logical factor, so they do not
		// use logicalDC's own measurements.
		return scaleX(bufferDC.getAverageCharWidth());
	}

	public int getTextWidth(String s)
	{
		return scaleX(bufferDC.getTextWidth(s));
	}

	public int getTextWidth(char[] chars, int offset, int length)
	{
		return scaleX(bufferDC.getTextWidth(chars, offset, length));
	}

	public int getTextWidth(char c)
	{
		return scaleX(bufferDC.getTextWidth(c));
	}

	public int getTextHeight()
	{
		return scaleY(bufferDC.getTextHeight());
	}

	public int getTextAscent()
	{
		return scaleY(bufferDC.getTextAscent());
	}

	public int getLeading()
	{
		return scaleY(bufferDC.getLeading());
	}
	
	public int getTextDescent()
	{
		return scaleY(bufferDC.getTextDescent());
	}
	
	public void setFont(Font font)
	{
		// The font goes to all three contexts, so text measured on bufferDC and text drawn by
		// logicalDC use the same font.
		super.setFont(font);
		logicalDC.setFont(font);
		bufferDC.setFont(font);
	}

	public void setFnt(Font fnt, int cumulativeIdx, int repeatIdx)
	{
		// intentionally does nothing
	}
	
	private int scaleX(int x)
	{
		return round(logicalScaleX * x);
	}

	private int scaleY(int y)
	{
		return round(logicalScaleY * y);
	}

	public int getTextWidthWithRotation(char[] chars, int offset, int length,
			int rotationAngleRightAngle)
	{
		return scaleX(bufferDC.getTextWidthWithRotation(chars, offset, length,
				rotationAngleRightAngle));
	}
	
	public void dispose()
	{
		// Only bufferDC is disposed, since setDC created it; logicalDC is just released.
		super.dispose();
		
		logicalDC = null;
		
		if (bufferDC != null)
		{
			bufferDC.dispose();
			bufferDC = null;
		}
	}
	
	public boolean isPrinting() {
		return logicalDC.isPrinting();
	}

	public boolean canRotateText() {
		return logicalDC.canRotateText();
	}
	
	

	/**
	 * Transform, opacity and antialiasing live entirely on logicalDC; this class keeps no copy of
	 * them.
	 */
	public TransformMatrix getTransform()
	{
		return logicalDC.getTransform();
	}

	public TransformMatrix setTransform(TransformMatrix at)
	{
		return logicalDC.setTransform(at);
	}

	public float getOpacity()
	{
		return logicalDC.getOpacity();
	}

	public float setOpacity(float opacity)
	{
		return logicalDC.setOpacity(opacity);
	}

	public short getAntialiasing()
	{
		return logicalDC.getAntialiasing();
	}

	public short setAntialiasing(short value)
	{
		return logicalDC.setAntialiasing(value);
	}

	public void fillPieSlice(double x, double y, double width, double height,
			double startAngle, double arcAngle)
	{
		applyFill();
		// The double path keeps fractions, with no rounding and no 1-pixel minimum for small
		// extents.
		logicalDC.fillPieSlice(toLogicalX(x), toLogicalY(y), spanX(x, width), 
				spanY(y, height), startAngle, arcAngle);
	}

	public void framePieSlice(double x, double y, double width, double height,
			double startAngle, double arcAngle)
	{
		applyPen();
		logicalDC.framePieSlice(toLogicalX(x), toLogicalY(y), 
				spanX(x, width), spanY(y, height), startAngle, arcAngle);
	}

	public void pieSlice(double x, double y, double width, double height,
			double startAngle, double arcAngle)
	{
		applyFill();
		applyPen();
		logicalDC.pieSlice(toLogicalX(x), toLogicalY(y), spanX(x, width), 
				spanY(y, height), startAngle, arcAngle);
	}

	public void drawImage(com.mirafen.drawing.ImageData formula, IntRect rect)
	{
		// intentionally empty
	}

	public void drawShape(ShapeGeometry shape, IntRect rect)
	{
		// intentionally empty
	}

	public void fillShape(ShapeGeometry shape, IntRect rect)
	{
		// intentionally empty
	}

	public void drawImage(ImageData image, IntRect rect)
	{
		// intentionally empty
	}

	public void drawIcon(IconData icon, int x, int y)
	{
		assert false;
	}

	public int getLineOffsetX(Pen pen)
	{
		// correction for thin lines
		int work = twips2DrawX(pen.getWeight());
		return(work > 0 && work % 2 == 0) ? 0 : unitX;
	}
	
	public int getLineOffsetY(Pen pen)
	{
		// correction for thin lines
		int work = twips2DrawY(pen.getWeight());
		return(work > 0 && work % 2 == 0) ? 0 : unitY;
	}

	public int getPercentOfTextHeight(int yPercent, boolean addLeading)
	{
		// The percentage is applied to the buffer's unscaled height, and that result is then
		// scaled to logical size.
		return scaleY(scale(bufferDC.getTextHeight(), yPercent, addLeading)); 
	}
	
	public int getPercentOfTextAscent(int yPercent, boolean addLeading)
	{
		return scaleY(scale(bufferDC.getTextAscent(), yPercent, addLeading)); 
	}
	
	private int toDeviceLeft(int screen)
	{
		// The round trip to logicalDC pixels and back snaps the position to the logical pixel
		// grid; then the offset that toDeviceX added is removed.
		return draw2DeviceX(toDeviceX(screen)) - offsetX;
	}

	private int toDeviceTop(int screen)
	{
		return draw2DeviceY(toDeviceY(screen)) - offsetY;
	}
	
	public int getCenterX(int left, int width, boolean roundUp, int direction) {
		// The center is half the rounded logical width. roundUp rounds it; otherwise integer
		// division truncates, so a width of 5 gives 2. The half is converted back to this
		// context's units and added to the snapped left edge, or subtracted from it when direction
		// is -1.
		int realWidth = toDeviceWidth(left, width);
		int center = roundUp ? round(realWidth / 2d) : realWidth / 2;
		int output = toDeviceLeft(left) + (direction * draw2DeviceX(center));
		return output;
	}

	public int getCenterY(int top, int height, boolean roundUp, int direction) {
		int realHeight = toDeviceHeight(top, height);
		int center = roundUp ? round(realHeight / 2d) : realHeight / 2;
		int output = toDeviceTop(top) + (direction * draw2DeviceY(center));
		return output;
	}
	
	public int getCenterX(int left, int width, boolean roundUp)
	{		
		return getCenterX(left, width, roundUp, 1);
	}

	public int getCenterY(int top, int height, boolean roundUp)
	{		
		return getCenterY(top, height, roundUp, 1);
	}

	public int getLeftFromCenter(int left, int width, boolean roundUp)
	{		
		return getCenterX(left, width, roundUp, -1);
	}

	public int getTopFromCenter(int top, int height, boolean roundUp)
	{		
		return getCenterY(top, height, roundUp, -1);
	}

	public double twips2DrawX(double inches)
	{
		// Draw units are logicalDC pixels, so twips go straight through logicalDC.
		return logicalDC.twips2DeviceX(inches);		
	}

	public int twips2DrawX(int inches)
	{
		return logicalDC.twips2DeviceX(inches);		
	}
	
	public double twips2DrawY(double inches)
	{
		return logicalDC.twips2DeviceY(inches);		
	}

	public int twips2DrawY(int inches)
	{
		return logicalDC.twips2DeviceY(inches);		
	}

	
	public double device2DrawX(double inches)
	{
		// Converts this context's pixels to logicalDC pixels without the translation offset,
		// unlike toLogicalX.
		return logicalDC.twips2DeviceX(super.device2TwipsX(inches));		
	}
	
	public int device2DrawX(int inches)
	{
		return round(device2DrawX((double)inches));		
	}
	
	public double device2DrawY(double inches)
	{
		return logicalDC.twips2DeviceY(super.device2TwipsY(inches));		
	}

	public int device2DrawY(int inches)
	{
		return round(device2DrawY((double)inches));		
	}

	
	public double draw2TwipsX(double inches)
	{
		return logicalDC.device2TwipsX(inches);		
	}

	public int draw2TwipsX(int inches)
	{
		return logicalDC.device2TwipsX(inches);		
	}

	public double draw2TwipsY(double inches)
	{
		return logicalDC.device2TwipsY(inches);		
	}

	public int draw2TwipsY(int inches)
	{
		return logicalDC.device2TwipsY(inches);		
	}

	public double draw2DeviceX(double inches)
	{
		// Converts logicalDC pixels back to this context's pixels through twips.
		return super.twips2DeviceX(logicalDC.device2TwipsX(inches));		
	}
	
	public int draw2DeviceX(int inches)
	{
		// An argument of 1 returns the cached unitX instead of converting.
		return inches != 1? round(draw2DeviceX((double)inches)) : unitX;		
	}

	public double draw2DeviceY(double inches)
	{
		return super.twips2DeviceY(logicalDC.device2TwipsY(inches));		
	}

	public int draw2DeviceY(int inches)
	{
		return inches != 1? round(draw2DeviceY((double)inches)) : unitY;		
	}
	
	public void clip(int xValues[], int yValues[], int npoints)
	{
		// Points are passed to logicalDC as given, without the conversion the drawing methods
		// apply.
		logicalDC.clip(xValues, yValues, npoints);
	}
}
