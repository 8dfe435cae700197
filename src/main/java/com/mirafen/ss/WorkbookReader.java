/*
 * Abstract base for readers that load a spreadsheet package into a SpreadsheetModel, holding the
 * package, the model and a DrawingPartWriter built for the model's book. getReadDirector picks a
 * StAX or DOM subclass, and the subclass does the reading in Construct. The shared helpers turn
 * font, color, fill, border and conditional-format markup into numeric codes. They also apply
 * tints by converting colors through a 0..255 HLS scale, resolve relative part paths, and replace
 * numeric bracket references in formula text from the substitutions table.
 */
package com.mirafen.ss;

import xmlreader.ElementReader;
import xmlreader.XmlException;

import com.mirafen.paint.ColorRef;
import com.mirafen.paint.Font;
import com.mirafen.paint.HexUtil;
import opc.OpcPackage;
import opc.PackageRelationship;
import xml.XmlUtil;
import com.mirafen.util.CopySource;
import com.mirafen.util.SharedFormatBase;
import com.mirafen.util.ValueFormat;

import java.awt.Color;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.w3c.dom.Element;

public abstract class WorkbookReader
{

	/**
	 * Model being filled; the constructor takes both the book and the drawing helper from it, and
	 * readColor reaches the palette through it.
	 */
	SpreadsheetModel context;
	DrawingPartWriter bookLoader;
	OpcPackage archive;
	private Book book;

	public WorkbookReader(OpcPackage archive, SpreadsheetModel context)
	{
		this.archive = archive;
		this.context = context;
		// Both the helper and the book field come from context.bookImpl(), so they share the same
		// book object.
		bookLoader = new DrawingPartWriter(this, context.bookImpl());
		book = context.bookImpl();
	}

	/**
	 * Subclasses do the actual read of the package here.
	 */
	public abstract void Construct() throws IOException;
	
	/**
	 * Maps integer strings found between brackets to replacement text for resolveIndexReferences;
	 * while it is null, any non-zero bracket index stops resolution.
	 */
	protected Hashtable substitutions;

	/**
	 * The base returns null, but readColor calls getThemeColor on this result whenever a color
	 * carries a theme attribute, so a subclass must return a value before such colors are read.
	 */
	public ThemeColors getTheme()
	{
		return null;
	}

	/**
	 * Copies each child element that is present into mirafenFont and leaves the matching field
	 * alone when it is absent. The exception is sz: when it is missing, the height is set to 200.
	 * A null element returns with no change.
	 */
	public void readFont(Element xlFont, Font mirafenFont)
	{
		if (xlFont == null)
			return;

		Element xlBold = XmlUtil.getChildNodeByTagName(xlFont, "b");
		if (xlBold != null)
		{
			// The element alone turns the flag on; a val attribute can still turn it off.
			boolean bBoldVal = true;
			if (XmlUtil.hasAttribute(xlBold, "val"))
			{
				bBoldVal = XmlUtil.getAttributeAsBoolean(xlBold, "val");
			}
			mirafenFont.m_bBold = bBoldVal;
		}

		Element xlItalic = XmlUtil.getChildNodeByTagName(xlFont, "i");
		if (xlItalic != null)
		{
			boolean bItalic = true;
			if (XmlUtil.hasAttribute(xlItalic, "val"))
			{
				bItalic = XmlUtil.getAttributeAsBoolean(xlItalic, "val");
			}

			mirafenFont.m_bItalic = bItalic;
		}

		Element xlUnderline = XmlUtil.getChildNodeByTagName(xlFont, "u");
		if (xlUnderline != null)
		{
			boolean bUnderline = true;

			if (XmlUtil.hasAttribute(xlUnderline, "val"))
			{
				String valID = XmlUtil.getAttribute(xlUnderline, "val");
				// Any val other than "none" (any case) counts as underlined, so "double" gives
				// true and "None" gives false.
				bUnderline = valID == null ? true : !valID.equalsIgnoreCase("none");
			}

			mirafenFont.m_bUnderline = bUnderline;
		}

		Element xlStrikethrough = XmlUtil.getChildNodeByTagName(xlFont, "strike");
		if (xlStrikethrough != null)
		{
			boolean bStrikethrough = true;

			if (XmlUtil.hasAttribute(xlStrikethrough, "val"))
			{
				bStrikethrough = XmlUtil.getAttributeAsBoolean(xlStrikethrough, "val");
			}
			mirafenFont.m_bStrikeout = bStrikethrough;
		}

		Element xlVertAlign = XmlUtil.getChildNodeByTagName(xlFont, "vertAlign");
		if (xlVertAlign != null)
		{
			String valID = null;
			if (XmlUtil.hasAttribute(xlVertAlign, "val"))
			{
				valID = XmlUtil.getAttribute(xlVertAlign, "val");
			}
			// With no val, both flags are cleared; any value other than subscript or superscript
			// also clears both.
			mirafenFont.m_bSubscript = valID == null ? false : valID.equalsIgnoreCase("subscript");
			mirafenFont.m_bSuperscript = valID == null ? false : valID.equalsIgnoreCase("superscript");
		}

		Element xlShadow = XmlUtil.getChildNodeByTagName(xlFont, "shadow");
		if (xlShadow != null)
		{
			// Only the element's presence is checked; a val attribute is not read.
			mirafenFont.m_bShadow = true;
		}

		Element xlSize = XmlUtil.getChildNodeByTagName(xlFont, "sz");
		if (xlSize != null)
		{
			String size = XmlUtil.getAttribute(xlSize, "val");
			try
			{
				// Height is stored in twentieths of a point and truncated, so "11" gives 220 and
				// "10.5" gives 210; an unparsable value leaves the old height.
				mirafenFont.m_nHeight = (int) (Double.parseDouble(size) * 20);
			}
			catch (NumberFormatException e)
			{
			}
		}
		else
		{
			// 200 twentieths is the 10-point default used when no sz element exists.
			mirafenFont.m_nHeight = 200;
		}

		Element xlName = XmlUtil.getChildNodeByTagName(xlFont, "name");
		if (xlName != null)
		{
			mirafenFont.m_name = XmlUtil.getAttribute(xlName, "val");
		}

		Element xlRFont = XmlUtil.getChildNodeByTagName(xlFont, "rFont");
		if (xlRFont != null)
		{
			// rFont is read after name, so it wins when both are present.
			mirafenFont.m_name = XmlUtil.getAttribute(xlRFont, "val");
		}

		Element xlCharset = XmlUtil.getChildNodeByTagName(xlFont, "charset");
		if (xlCharset != null)
		{
			String charset = XmlUtil.getAttribute(xlCharset, "val");
			try
			{
				// An unparsable charset keeps the previous value.
				mirafenFont.m_iCharSet = Integer.parseInt(charset);
			}
			catch (NumberFormatException e)
			{
			}
		}

		Element xlColor = XmlUtil.getChildNodeByTagName(xlFont, "color");
		if (xlColor != null)
			try
			{
				mirafenFont.setColor(readColor(xlColor));
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}

	}

	/**
	 * Checks the attributes in order. auto returns ColorRef(0) at once, and indexed returns the
	 * fixClr-mapped index at once. Otherwise rgb sets the color and its nearest palette index, and
	 * theme, read afterwards, replaces both. tint is then applied to the result. With none of
	 * these attributes the result is ColorRef(-1, 0).
	 */
	ColorRef readColor(Element xlColor)
	{
		int nColor = -1;
		int nIndex = 0;

		String auto = XmlUtil.getAttribute(xlColor, "auto");
		String idx = XmlUtil.getAttribute(xlColor, "indexed");
		String rgb = XmlUtil.getAttribute(xlColor, "rgb");
		String theme = XmlUtil.getAttribute(xlColor, "theme");
		String tint = XmlUtil.getAttribute(xlColor, "tint");

		try
		{
			if (auto != null)
			{
				return new ColorRef(0);
			}

			else
				if (idx != null)
				{
					nIndex = Integer.parseInt(idx);
					nIndex = fixClr(nIndex, 0);
					return new ColorRef(nIndex);
				}
				else
					if (rgb != null)
					{
						// The hex value is parsed as a long and cast to int so that eight-digit
						// values above 7FFFFFFF fit; "FFFF0000" becomes -65536.
						nColor = (int) Long.parseLong(rgb, 16);
						nIndex = context.getBook().getPalette().getNearestPaletteIndex(nColor, 8);

					}
			if (theme != null)
			{
				nColor = getTheme().getThemeColor(Integer.parseInt(theme)).getRGB();
				nIndex = context.getBook().getPalette().getNearestPaletteIndex(nColor, 8);
			}

			if (tint != null)
			{
				double nTint = Double.parseDouble(tint);
				double nTintPercent = 1 - nTint;
				int nR = context.getBook().getPalette().getRed(nIndex);
				int nG = context.getBook().getPalette().getGreen(nIndex);
				int nB = context.getBook().getPalette().getBlue(nIndex);
				int paletteColor = context.getBook().getPalette().getRGB(nIndex);
				// Tints the explicit rgb or theme color when one was read, otherwise the palette
				// entry at nIndex, which is 0 when neither was given.
				if (nColor != -1)
				{
					paletteColor = nColor;
				}
				Color tempColor = new Color(paletteColor);
				paletteColor = (ConvertColorByTint(new Color(paletteColor), nTint)).getRGB();
				nIndex = context.getBook().getPalette().getNearestPaletteIndex(paletteColor, 8);
				// Returns both the tinted RGB and the nearest palette index to it.
				return new ColorRef(paletteColor, nIndex);
			}
		}
		catch (NumberFormatException e)
		{
			// On a parse failure only the index found so far is kept; "indexed=x" yields index 0.
			e.printStackTrace();
			return new ColorRef(nIndex);
		}
		return new ColorRef(nColor, nIndex);
	}

	public HashMap bookVMLDrawingRelations = new HashMap();

	/**
	 * Scans left to right for bracket blocks holding an integer. "[0]" is removed together with
	 * the one character after "]", so "[0]!A1" becomes "A1". Any other n is replaced inside the
	 * brackets by substitutions.get(n), so with "1" mapped to "Book.xlsx", "[1]Sheet1!A1" becomes
	 * "[Book.xlsx]Sheet1!A1". The current text is returned at the first block that is missing,
	 * non-numeric or has no substitution. null is returned if "[#" appears after a numeric block.
	 */
	String resolveIndexReferences(String formulaValue)
	{
		String result = "";
		int indexPos = 0;

		// Look for block begin "["

		int currentPos;

		while (true)
		{

			currentPos = formulaValue.indexOf("[", indexPos);

			// Look for block end "]"

			indexPos = formulaValue.indexOf("]", currentPos != -1 ? currentPos : indexPos);

			String indexStr = "";
			boolean bRef = false;
			if (currentPos != -1 && indexPos != -1)
			{

				if (currentPos <= indexPos)
				{
					try
					{

						indexStr = formulaValue.substring(currentPos + 1, indexPos);
						// The parse only tests that the text is an integer; a
						// NumberFormatException leaves bRef false, which ends the loop.
						Integer.parseInt(indexStr);

						bRef = true;

						if (formulaValue.indexOf("[#", indexPos) != -1)
						{
							// a later "[#" marker leaves the value unresolved
							return null;
						}

					}
					catch (NumberFormatException e)
					{
					}
				}
			}
			if (bRef)
			{
				if (indexStr.equalsIgnoreCase("0"))
				{
					formulaValue = formulaValue.substring(0, currentPos) + formulaValue.substring(indexPos + 2);
					// This sets indexPos to currentPos, so the next search starts where the
					// removed block began.
					indexPos -= indexPos - currentPos;
				}
				else
				{
					if (substitutions != null)
					{

						String ref = (String) substitutions.get(indexStr);
						if (ref != null)
						{
							formulaValue = formulaValue.substring(0, currentPos + 1) + ref + formulaValue.substring(indexPos);
							indexPos -= indexPos - currentPos;
							// After the replacement, indexPos points at the kept "]", which sits
							// at currentPos + 1 + ref.length(), so the substituted text is not
							// scanned again.
							indexPos += ref.length() + 1;
						}
						else
						{
							return formulaValue;
						}
					}
					else
					{
						return formulaValue;
					}
				}
			}
			else
			{
				return formulaValue;
			}

		}
	}

	/**
	 * Pairs a package entry name with its raw bytes.
	 */
	class ZipArchiveItem
	{
		String entryName;

		byte[] entryData;

		ZipArchiveItem(String entryName, byte[] entryData)
		{
			this.entryName = entryName;
			this.entryData = entryData;
		}
	}

	/**
	 * Holds a fill pattern code, foreground and background colors, and the gradient style and
	 * variant set by SetGradientStyleVariant. compare reports only equal (0) or different (1), not
	 * an ordering.
	 */
	class FillPatternData extends SharedFormatBase
	{

		int fillPattern;
		ColorRef foregroundColor = new ColorRef(0);
		ColorRef backgroundColor = new ColorRef(0);

		public int GradientVariant;
		public int GradientStyle;

		@Override
		public int compare(CopySource cs)
		{
			FillPatternData br = (FillPatternData) cs;
			// Two fills whose pattern is 0 compare equal whatever their colors or gradient fields.
			if (((FillPatternData) cs).fillPattern == 0 && this.fillPattern == 0)
				return 0;
			return (this.fillPattern == br.fillPattern && this.foregroundColor.Equal(br.foregroundColor) && this.backgroundColor.Equal(br.backgroundColor) && this.GradientVariant == br.GradientVariant && this.GradientStyle == br.GradientStyle) ? 0 : 1;
		}

		FillPatternData()
		{

		}

		FillPatternData(int fillPattern, ColorRef foregroundColor, ColorRef backgroundColor)
		{

			this.fillPattern = fillPattern;
			this.foregroundColor = foregroundColor;
			this.backgroundColor = backgroundColor;
		}
	}

	/**
	 * Plain holder for a control's name, properties relationship, value, type and index.
	 */
	class Control
	{

		String controlName;
		PackageRelationship controlProperties;
		String controlValue;
		String controlType;
		int controlIndex;
	}

	class BordersData extends SharedFormatBase
	{

		/**
		 * Five border entries are kept by position 0 to 4. compare matches all five style and
		 * color pairs plus both diagonal flags.
		 */
		public int[] BorderStyle = new int[5];
		public ColorRef[] BorderColorIndex = new ColorRef[5];
		public boolean m_bDiagonalUp;
		public boolean m_bDiagonalDown;

		@Override
		public int compare(CopySource cs)
		{
			BordersData br = (BordersData) cs;
			return (this.BorderStyle[0] == br.BorderStyle[0] && this.BorderColorIndex[0].Equal(br.BorderColorIndex[0]) && this.BorderStyle[1] == br.BorderStyle[1] && this.BorderColorIndex[1].Equal(br.BorderColorIndex[1]) && this.BorderStyle[2] == br.BorderStyle[2] && this.BorderColorIndex[2].Equal(br.BorderColorIndex[2]) && this.BorderStyle[3] == br.BorderStyle[3] && this.BorderColorIndex[3].Equal(br.BorderColorIndex[3]) && this.BorderStyle[4] == br.BorderStyle[4] && this.BorderColorIndex[4].Equal(br.BorderColorIndex[4]) && this.m_bDiagonalUp == br.m_bDiagonalUp && this.m_bDiagonalDown == br.m_bDiagonalDown) ? 0 : 1;
		}

		BordersData()
		{
			// Every color starts as ColorRef(0) so that compare can call Equal on each slot
			// without a null check.
			BorderColorIndex[0] = new ColorRef(0);
			BorderColorIndex[1] = new ColorRef(0);
			BorderColorIndex[2] = new ColorRef(0);
			BorderColorIndex[3] = new ColorRef(0);
			BorderColorIndex[4] = new ColorRef(0);
		}
	}

	/**
	 * The base returns no format for any id.
	 */
	public ValueFormat getDxfValueFormat(int formatId)
	{
		return null;
	}

	/**
	 * Mode 0, or a StAX API that cannot be loaded, gives a DomWorkbookReader. Mode 2 with StAX
	 * gives a StaxWorkbookReader. Any other mode while StAX is available leaves worker null, and
	 * that null is returned.
	 */
	public static WorkbookReader getReadDirector(OpcPackage archive, SpreadsheetModel context, int mode)
	{
		WorkbookReader worker = null;
		boolean staxAvailable = isStaxAvailable();
		// mode 0 or a missing StAX API falls back to the DOM reader
		if (mode != 0 && staxAvailable)
		{
			if (mode == 2)
			{
				worker = new StaxWorkbookReader(archive, context);
			}
		}
		else
		{
			worker = new DomWorkbookReader(archive, context);
		}
		return worker;
	}

	/**
	 * Content types are built by adding suffixes to this prefix; relationshipsContentType becomes
	 * "application/vnd.openxmlformats-package.relationships+xml".
	 */
	static String openXmlPrefix = "application/vnd.openxmlformats-";

	static String contentTypesPath = "/[Content_Types].xml";

	static String relationshipsContentType = openXmlPrefix + "package.relationships+xml";

	static String relationshipsNamespace = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

	static String openXmlNamespace = "http://schemas.openxmlformats.org";

	static String sharedStringsPath = "/xl/sharedStrings.xml";

	static String worksheetRelationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet";

	static String sharedStringsContentType = openXmlPrefix + "officedocument.spreadsheetml.sharedStrings+xml";

	static String stylesContentType = openXmlPrefix + "officedocument.spreadsheetml.styles+xml";

	static String stylesPath = "/xl/styles.xml";

	static String workbookContentType = openXmlPrefix + "officedocument.spreadsheetml.sheet.main+xml";

	static String workbookPath = "/xl/workbook.xml";

	static String workbookRelationsPath = "/xl/_rels/workbook.xml.rels";

	static String worksheetContentType = openXmlPrefix + "officedocument.spreadsheetml.worksheet+xml";

	static String xmlContentType = "application/xml";

	static String contentTypesNamespace = "http://schemas.openxmlformats.org/package/2006/content-types";

	static String spreadsheetMLNamespace = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";

	/**
	 * StAX counts as available when the XMLInputFactory class loads by name; any Exception from
	 * the lookup gives false.
	 */
	private static boolean isStaxAvailable()
	{
		try
		{
			Class factoryClass = Class.forName("javax.xml.stream.XMLInputFactory");
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * Indexes up to 0x3f, negatives included, pass through unchanged. 0x40 maps to 0 and 0x41 to
	 * 1, and anything higher gives clrAuto, which readColor passes as 0.
	 */
	public static int fixClr(int nIndex, int clrAuto)
	{
		if (nIndex <= 0x3f)
			return nIndex;
		if (nIndex <= 0x41)
			return nIndex - 0x40;
		return clrAuto;
	}

	/**
	 * The map is rebuilt on each call. An unknown name gets null from the map, and
	 * Integer.parseInt then throws NumberFormatException.
	 */
	public static int StringToExcelGradientStyle(String strPattern)
	{
		HashMap xlPatternMap = new HashMap();
		xlPatternMap.put("Horizontal", "0");
		xlPatternMap.put("Vertical", "1");
		xlPatternMap.put("Diagonl_Up", "2");
		xlPatternMap.put("Diagonl_Down", "3");
		xlPatternMap.put("From_Corner", "4");
		xlPatternMap.put("From_Center", "5");

		// convert the gradient style string to the index
		return Integer.parseInt((String) xlPatternMap.get(strPattern));
	}

	/**
	 * Only index 0 is replaced; SerializeColor passes 0x40, so index 0 is written as indexed="64".
	 */
	public static int unfixClr(int nIndex, int NilColorIndex)
	{
		if (nIndex == 0)
			return NilColorIndex;
		return nIndex;
	}

	/**
	 * Writes one self-closing element with either an indexed or an rgb attribute; an index-only
	 * ColorRef with index 0 and tag "color" produces <color indexed="64" />.
	 */
	public static void SerializeColor(StringWriter sWriter, String colorTag, ColorRef borderColor)
	{
		if (borderColor.isIndexOnly())
		{
			// The replacement ColorRef is built from an index alone, so the isIndexOnly check that
			// follows takes the indexed branch again.
			borderColor = new ColorRef(unfixClr(borderColor.getIndex(), 0x40));
		}
		sWriter.write("<" + colorTag + " ");

		if (borderColor.isIndexOnly())
		{
			sWriter.write("indexed=\"" + borderColor.getIndex());
		}
		else
		{
			int rgb = borderColor.getRGB();
			// Colors that carry RGB are written as eight hex digits by HexUtil.toHexString8.
			sWriter.write("rgb=\"" + HexUtil.toHexString8(rgb));
		}
		sWriter.write("\" />");
	}

	public static void SerializeRgbColor(StringWriter sWriter, String colorTag, int rgbColor)
	{
		sWriter.write("<" + colorTag + " rgb=\"" + HexUtil.toHexString8(rgbColor) + "\" />");
	}

	/**
	 * Hue and saturation stay as they are; only luminance on the 0..255 scale moves. A negative
	 * tint scales it by 1+tint, so L=100 with -0.25 gives 75. A positive tint moves it toward 255
	 * as L*(1-t)+255*t, so L=100 with 0.5 gives 177.5.
	 */
	public static Color ConvertColorByTint(Color rgb, double dTintAmount)
	{
		HlsColor theHLS = new HlsColor();
		ConvertRGBtoHLS(rgb, theHLS);

		if (dTintAmount < 0)
			theHLS.dLuminance = theHLS.dLuminance * (1 + dTintAmount);
		if (dTintAmount > 0)
			theHLS.dLuminance = theHLS.dLuminance * (1 - dTintAmount) + (255 - 255 * (1 - dTintAmount));

		return (ConvertHLSToRGB(theHLS.dHue, theHLS.dLuminance, theHLS.dSaturation));
	}

	public static void ConvertRGBtoHLS(Color rgb, HlsColor ctRGB)
	{
		ctRGB.dHue = 0;
		ctRGB.dLuminance = 0;
		ctRGB.dSaturation = 0;

		double max;
		double min;
		double nCompareRGB;

		double nRDelta;
		double nGDelta;
		double nBDelta;

		int nR = rgb.getRed();
		int nG = rgb.getGreen();
		int nB = rgb.getBlue();

		min = Math.min(nR, Math.min(nG, nB));
		max = Math.max(nR, Math.max(nG, nB));

		nCompareRGB = max - min;

		double nLumPercent = (max + min);
		// Luminance is (max+min)*255/510 plus a half-step term, so black gives 0.5 and white
		// 255.5, which is clamped to 255 below.
		ctRGB.dLuminance = (nLumPercent * 255 + 255) / 510;

		// Grays get saturation 0 and a fixed hue of 170.
		if (max == min)
		{
			ctRGB.dSaturation = 0;
			ctRGB.dHue = 170;

		}
		else
		{

			if (ctRGB.dLuminance <= 127)
				ctRGB.dSaturation = (nCompareRGB * 255 + nLumPercent / 2) / nLumPercent;
			else
				ctRGB.dSaturation = (nCompareRGB * 255 + (510 - nLumPercent) / 2) / (510 - nLumPercent);

			// Determine hue
			nRDelta = (((max - nR) * 42) + nCompareRGB / 2) / nCompareRGB;
			nGDelta = (((max - nG) * 42) + nCompareRGB / 2) / nCompareRGB;
			nBDelta = (((max - nB) * 42) + nCompareRGB / 2) / nCompareRGB;

			if (nR == max)
				ctRGB.dHue = nBDelta - nGDelta;
			else
				if (nG == max)
					ctRGB.dHue = 85 + nRDelta - nBDelta;
				else
					// B == Max
					ctRGB.dHue = 170 + nGDelta - nRDelta;

			// Wraps hue back into 0..255 after the sector offset.
			if (ctRGB.dHue < 0)
				ctRGB.dHue = ctRGB.dHue + 255;
			if (ctRGB.dHue > 255)
				ctRGB.dHue = ctRGB.dHue - 255;

		}

		if (ctRGB.dSaturation < 0) ctRGB.dSaturation = 0;
		if (ctRGB.dSaturation > 255) ctRGB.dSaturation = 255;
		if (ctRGB.dLuminance < 0) ctRGB.dLuminance = 0;
		if (ctRGB.dLuminance > 255) ctRGB.dLuminance = 255;
	}

	/**
	 * Zero saturation returns a gray whose channels are the truncated luminance, so gray 100 goes
	 * to HLS luminance 100.5 and comes back as 100. Otherwise nMagic2 is the upper bound, nMagic1
	 * = 2L - nMagic2, and the channels sample HueToRGB at hue+85, hue and hue-85. Each channel is
	 * clamped to 0..255.
	 */
	public static Color ConvertHLSToRGB(double nHue, double nLuminance, double nSaturation)
	{
		int nR = 0;
		int nG = 0;
		int nB = 0;

		double nMagic1;
		double nMagic2;

		if (nSaturation == 0)
		{
			nR = (int) (((nLuminance * 255) / 255));
			nG = nR;
			nB = nR;
		}
		else
		{
			if (nLuminance <= 127)
				nMagic2 = ((nLuminance * (255 + nSaturation) + 127) / 255);
			else
				nMagic2 = (nLuminance + nSaturation - ((nLuminance * nSaturation) + 127) / 255);

			nMagic1 = 2 * nLuminance - nMagic2;

			// Get RGB, with H, S, L in the range 0..255
			nR = (int) (((HueToRGB(nMagic1, nMagic2, nHue + 85) * 255) + 127) / 255);
			nG = (int) (((HueToRGB(nMagic1, nMagic2, nHue) * 255) + 127) / 255);
			nB = (int) (((HueToRGB(nMagic1, nMagic2, nHue - 85) * 255) + 127) / 255);
		}

		if (nR < 0) nR = 0;
		if (nG < 0) nG = 0;
		if (nB < 0) nB = 0;

		if (nR > 255) nR = 255;
		if (nG > 255) nG = 255;
		if (nB > 255) nB = 255;

		return new Color(nR, nG, nB);
	}

	/**
	 * Wraps hue once, then forms a rising ramp below 42, a plateau at nMagic2 up to 127, a falling
	 * ramp to 170 and nMagic1 beyond that; the +21 rounds the division by 42.
	 */
	public static double HueToRGB(double nMagic1, double nMagic2, double nHue)
	{
		if (nHue < 0) nHue = nHue + 255;
		if (nHue > 255) nHue = nHue - 255;

		if (nHue < 42) return nMagic1 + (((nMagic2 - nMagic1) * nHue + 21) / 42);
		else
			if (nHue < 127) return nMagic2;
			else
				if (nHue < 170) return nMagic1 + (((nMagic2 - nMagic1) * (170 - nHue) + 21) / 42);
				else
					return nMagic1;
	}

	/**
	 * strPath must be non-empty because its last character is read. One trailing slash is trimmed,
	 * and each leading "../" drops the last segment of the base until no slash is left. So
	 * ("xl/worksheets/", "../drawings/d1.xml") gives "xl/drawings/d1.xml". A ref that starts with
	 * "/" is returned without that slash.
	 */
	public static String CombinePath(String strPath, String strRef)
	{
		String strFilePath = strPath;
		String strSourceXmlName = strRef;
		if (strFilePath.charAt(strFilePath.length() - 1) == '/')
		{
			strFilePath = strFilePath.substring(0, strFilePath.length() - 1);
		}
		while (strSourceXmlName.startsWith("../"))
		{
			int nLastPart = strFilePath.lastIndexOf('/');

			if (nLastPart < 0)
			{
				break;
			}
			strSourceXmlName = strSourceXmlName.substring(3);
			strFilePath = strFilePath.substring(0, nLastPart);
		}

		if (!strSourceXmlName.startsWith("/"))
		{
			return strFilePath + '/' + strSourceXmlName;
		}
		else
		{
			return strSourceXmlName.substring(1, strSourceXmlName.length());
		}
	}

	/**
	 * Inserts "_rels/" before the file name and appends ".rels": "xl/charts/chart1.xml" gives
	 * "xl/charts/_rels/chart1.xml.rels", and a name with no slash gives "_rels/name.rels".
	 */
	public static String GetCorrespondingRelations(String strPathToChart)
	{
		int nContainerPathLastPart = strPathToChart.lastIndexOf('/');
		String strRelationItemPath = "";
		String strRelationItemName = "";
		if (nContainerPathLastPart >= 0)
		{
			strRelationItemPath = strPathToChart.substring(0, nContainerPathLastPart + 1);
		}
		strRelationItemName = strPathToChart.substring(nContainerPathLastPart + 1);
		strRelationItemName = strRelationItemPath + "_rels" + '/' + strRelationItemName + ".rels";
		return strRelationItemName;
	}

	/**
	 * Only exact angles are matched. 90, 135, 0 and 45 give horizontal, diagonal down, vertical
	 * and diagonal up with variant 1. 270, 315, 180 and 225 give the same styles with variant 2.
	 * Any other angle leaves fpd unchanged.
	 */
	public void SetGradientStyleVariant(FillPatternData fpd, double fHasAngleValue)
	{
		/*
		 * The gradient style is represented by a range of values as follows: 0
		 * horizontal 1 vertical 2 diagonal up 3 diagonal down 4 from corner 5
		 * from center
		 * 
		 * the gradient variant is represented by the number 1, 2, 3 or 4
		 */
		if (fHasAngleValue == 90)
		{
			// horizontal
			fpd.GradientStyle = StringToExcelGradientStyle("Horizontal");
			fpd.GradientVariant = this.StringToExcelGradientVariants("ShadingVariants_1");
			return;
		}
		else
			if (fHasAngleValue == 135)
			{
				// diagonal down
				fpd.GradientStyle = StringToExcelGradientStyle("Diagonl_Down");
				fpd.GradientVariant = this.StringToExcelGradientVariants("ShadingVariants_1");
				return;
			}
			else
				if (fHasAngleValue == 0)
				{
					// vertical
					fpd.GradientStyle = StringToExcelGradientStyle("Vertical");
					fpd.GradientVariant = this.StringToExcelGradientVariants("ShadingVariants_1");
					return;
				}
				else
					if (fHasAngleValue == 45)
					{
						// diagonal up
						fpd.GradientStyle = StringToExcelGradientStyle("Diagonl_Up");
						fpd.GradientVariant = this.StringToExcelGradientVariants("ShadingVariants_1");
						return;
					}
					else
						// now for angles that have been rotated 180 degrees
						if (fHasAngleValue == 180)
						{
							// vertical swap
							fpd.GradientStyle = StringToExcelGradientStyle("Vertical");
							fpd.GradientVariant = this.StringToExcelGradientVariants("ShadingVariants_2");
							return;
						}
						else
							if (fHasAngleValue == 225)
							{
								// diagonal up swap
								fpd.GradientStyle = StringToExcelGradientStyle("Diagonl_Up");
								fpd.GradientVariant = this.StringToExcelGradientVariants("ShadingVariants_2");
								return;
							}
							else
								if (fHasAngleValue == 270)
								{
									// horizontal swap
									fpd.GradientStyle = StringToExcelGradientStyle("Horizontal");
									fpd.GradientVariant = this.StringToExcelGradientVariants("ShadingVariants_2");
									return;
								}
								else
									if (fHasAngleValue == 315)
									{
										// diagonal down swap
										fpd.GradientStyle = StringToExcelGradientStyle("Diagonl_Down");
										fpd.GradientVariant = this.StringToExcelGradientVariants("ShadingVariants_2");
										return;
									}
	}

	/**
	 * Accepts only the four ShadingVariants names; any other key throws NumberFormatException from
	 * parsing null.
	 */
	public static int StringToExcelGradientVariants(String strPattern)
	{
		HashMap xlPatternMap = new HashMap();
		xlPatternMap.put("ShadingVariants_1", "1");
		xlPatternMap.put("ShadingVariants_2", "2");
		xlPatternMap.put("ShadingVariants_3", "3");
		xlPatternMap.put("ShadingVariants_4", "4");

		// convert the gradient variant string to the index
		return Integer.parseInt((String) xlPatternMap.get(strPattern));
	}

	/**
	 * Resolves against the fixed base "/xl/". "worksheets/s1.xml" gives "/xl/worksheets/s1.xml".
	 * The first "../" only trims the trailing slash, so "../media/i.png" gives "/xl/media/i.png",
	 * while "../../x" gives "/x". A ref starting with "/" is returned unchanged.
	 */
	public static String getAbsolutePath(String ref)
	{
		String filePath = "/xl/";
		String strSourceXmlName = ref;
		String strAbsPathRef = "";
		while (strSourceXmlName.startsWith("../"))
		{
			int nLastPart = filePath.lastIndexOf('/');

			if (nLastPart < 0)
			{
				break;
			}
			strSourceXmlName = strSourceXmlName.substring(3);
			filePath = filePath.substring(0, nLastPart);
		}

		if (!strSourceXmlName.startsWith("/"))
		{
			strAbsPathRef = (filePath.endsWith("/") ? filePath : filePath + '/') + strSourceXmlName;
		}
		else
		{
			strAbsPathRef = strSourceXmlName;
		}
		return strAbsPathRef;
	}

	/**
	 * Matches case-insensitively to codes 1 through 12; any unrecognized string returns 0.
	 */
	public short getCFOperator(String attrOpValue)
	{

		// map operator strings to operator code
		if (attrOpValue.equalsIgnoreCase("between"))
		{
			return 1;
		}
		else
			if (attrOpValue.equalsIgnoreCase("equal"))
			{
				return 3;
			}
			else
				if (attrOpValue.equalsIgnoreCase("greaterThan"))
				{
					return 5;
				}
				else
					if (attrOpValue.equalsIgnoreCase("greaterThanOrEqual"))
					{
						return 7;
					}
					else
						if (attrOpValue.equalsIgnoreCase("lessThan"))
						{
							return 6;
						}
						else
							if (attrOpValue.equalsIgnoreCase("lessThanOrEqual"))
							{
								return 8;
							}
							else
								if (attrOpValue.equalsIgnoreCase("notBetween"))
								{
									return 2;
								}
								else
									if (attrOpValue.equalsIgnoreCase("notEqual"))
									{
										return 4;
									}
									else
										if (attrOpValue.equalsIgnoreCase("notContains"))
										{
											return 12;
										}
										else
											if (attrOpValue.equalsIgnoreCase("beginsWith"))
											{
												return 9;
											}
											else
												if (attrOpValue.equalsIgnoreCase("containsText"))
												{
													return 10;
												}
												else
													if (attrOpValue.equalsIgnoreCase("endsWith"))
													{
														return 11;
													}
		return 0;
	}

	/**
	 * Matches case-insensitively; "beginsWith" gives 19, the other names give 1 through 17, and an
	 * unrecognized string returns 0.
	 */
	public short getCFType(String rule)
	{
		if (rule.equalsIgnoreCase("cellIs"))
		{
			return 1;
		}
		else
			if (rule.equalsIgnoreCase("beginsWith"))
			{
				return 19;
			}
			else
				if (rule.equalsIgnoreCase("expression"))
				{
					return 2;
				}
				else
					if (rule.equalsIgnoreCase("aboveAverage"))
					{
						return 3;
					}
					else
						if (rule.equalsIgnoreCase("colorScale"))
						{
							return 4;
						}
						else
							if (rule.equalsIgnoreCase("containsBlanks"))
							{
								return 5;
							}
							else
								if (rule.equalsIgnoreCase("containsErrors"))
								{
									return 6;
								}
								else
									if (rule.equalsIgnoreCase("containsText"))
									{
										return 7;
									}
									else
										if (rule.equalsIgnoreCase("dataBar"))
										{
											return 8;
										}
										else
											if (rule.equalsIgnoreCase("duplicateValues"))
											{
												return 9;
											}
											else
												if (rule.equalsIgnoreCase("endsWith"))
												{
													return 10;
												}
												else
													if (rule.equalsIgnoreCase("iconSet"))
													{
														return 11;
													}
													else
														if (rule.equalsIgnoreCase("notContainsBlanks"))
														{
															return 12;
														}
														else
															if (rule.equalsIgnoreCase("notContainsErrors"))
															{
																return 13;
															}
															else
																if (rule.equalsIgnoreCase("notContainsText"))
																{
																	return 14;
																}
																else
																	if (rule.equalsIgnoreCase("timePeriod"))
																	{
																		return 15;
																	}
																	else
																		if (rule.equalsIgnoreCase("top10"))
																		{
																			return 16;
																		}
																		else
																			if (rule.equalsIgnoreCase("uniqueValues"))
																			{
																				return 17;
																			}
		return 0;
	}

	/**
	 * null gives 0. The nineteen names map to 0 through 18, and any other non-null string throws
	 * NumberFormatException.
	 */
	public int StringToFillPattern(String strPattern)
	{
		if (strPattern == null)
			return 0;
		HashMap xlPatternMap = new HashMap();
		xlPatternMap.put("none", "0");
		xlPatternMap.put("solid", "1");
		xlPatternMap.put("mediumGray", "2");
		xlPatternMap.put("darkGray", "3");
		xlPatternMap.put("lightGray", "4");
		xlPatternMap.put("darkHorizontal", "5");
		xlPatternMap.put("darkVertical", "6");
		xlPatternMap.put("darkDown", "7");
		xlPatternMap.put("darkUp", "8");
		xlPatternMap.put("darkGrid", "9");
		xlPatternMap.put("darkTrellis", "10");
		xlPatternMap.put("lightHorizontal", "11");
		xlPatternMap.put("lightVertical", "12");
		xlPatternMap.put("lightDown", "13");
		xlPatternMap.put("lightUp", "14");
		xlPatternMap.put("lightGrid", "15");
		xlPatternMap.put("lightTrellis", "16");
		xlPatternMap.put("gray125", "17");
		xlPatternMap.put("gray0625", "18");
		// convert the fillpattern string to the index
		return Integer.parseInt((String) xlPatternMap.get(strPattern));
	}

	/**
	 * The accounting styles map to negative codes, so "doubleAccounting" gives -2; null gives 0,
	 * and unknown names throw NumberFormatException.
	 */
	public int StringToUnderLine(String strPattern)
	{
		if (strPattern == null)
			return 0;
		HashMap xlPatternMap = new HashMap();
		xlPatternMap.put("none", "0");
		xlPatternMap.put("single", "1");
		xlPatternMap.put("double", "2");
		xlPatternMap.put("singleAccounting", "-1");
		xlPatternMap.put("doubleAccounting", "-2");
		// convert the underline string to the index
		return Integer.parseInt((String) xlPatternMap.get(strPattern));
	}

	/**
	 * Read the value of <CODE> Boolean </CODE> attribute of current element.
	 * 
	 * @param e
	 *            Element to read attribute from
	 * @param a
	 *            Attribute name
	 * @param default_value
	 *            Default value
	 * @return Found value or <CODE> default_value </CODE> if attribute
	 *         absent.
	 * @throws XmlException
	 *             When fail to get value.
	 */
	protected static boolean readBooleanAttribute(ElementReader e, Enum a, boolean default_value) throws XmlException
	{
		// Only attributes matching a are iterated, so at most the requested one is expected.
		Iterator it = e.attributes(a).iterator();

		if (it.hasNext())
		{
			// The first item must be the requested attribute itself; anything else raises
			// AssertionError instead of reading a wrong value.
			if (it.next() != a)
				throw new AssertionError();
			return e.getBoolean();
		}

		return default_value;
	}

}
