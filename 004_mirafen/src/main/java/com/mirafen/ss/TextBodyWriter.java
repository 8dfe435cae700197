/*
 * Serializes a text container as DrawingML text-body XML: a body-properties element, an empty list
 * style and a single paragraph whose runs follow the style's font changes. The public
 * writeTextContainer overloads store the container in target and then call writeBodyProperties,
 * writeListStyle and writeParagraphs in that order. Paragraph properties read target back through
 * getTargetFont, getParentFont and getTargetColor to build the default run properties. Run
 * properties are written only where a font differs from the book's default font, and fill colors
 * are delegated to the handler.
 */
package com.mirafen.ss;

import com.mirafen.paint.Font;
import com.mirafen.paint.IZ;
import com.mirafen.paint.LI;
import com.mirafen.paint.MI;
import com.mirafen.paint.NI;
import com.mirafen.util.HB;
import com.mirafen.util.TJ;

import java.io.StringWriter;

public class TextBodyWriter
{
	Book book;
	/**
	 * Holds the container being written, either an LI or a C.NZ; each writeTextContainer call
	 * replaces it, and the font and color helpers read it later in that call.
	 */
	Object target;
	/**
	 * Only an LK or HC handler emits color markup; with any other handler writeFillColor writes
	 * nothing.
	 */
	Object handler;
	
	public TextBodyWriter(Book book, Object handler)
	{
		this.book = book;
		this.handler = handler;
	}

	/**
	 * Wraps the output in its own xdr:txBody element; the C.NZ overload writes the same children
	 * into the caller's writer without that wrapper.
	 */
	public void writeTextContainer(LI text, StringWriter stringWriter)
	{
		target = text;
		com.mirafen.util.HB writer = new com.mirafen.util.HB(stringWriter);

		writer.startElement("xdr:txBody");

		writeBodyProperties(text.getStyle(), writer);
		writeListStyle(text, writer);
		writeParagraphs(text, writer);

		writer.finishElement();
	}

	public void writeTextContainer(C.NZ obj, com.mirafen.util.HB writer)
	{
		target = obj;
		
		// Copies the object's text and style into a temporary LI so that the shared paragraph code
		// can be reused, while target stays the C.NZ so its own font and parent font drive the
		// default run properties.
		LI text = new LI();
		String theText = obj.getText();
		if (theText != null)
			text.getCharBuffer().append(theText);
		
		text.getStyle().copy(obj.getTextStyle(),null);

		writeBodyProperties(obj.getTextStyle(), writer);
		writeListStyle(text, writer);
		writeParagraphs(text, writer);
	}

	private void writeFillColor(IZ color, com.mirafen.util.HB writer)
	{
		if (handler instanceof LK)
			((LK) handler).I(color, writer);
		if (handler instanceof HC)
			((HC) handler).I(color, writer);
	}
	
	/**
	 * For an LI target this is always false, so writeDefaultRunProperties always writes its color.
	 */
	private boolean hasDefaultFont()
	{
		if(target instanceof C.NZ)
			return ((C.NZ)target).isDefaultFont();
		return false;
	}
	
	private Font getTargetFont()
	{
		if(target instanceof C.NZ)
			return ((C.NZ)target).getFont();
		if(target instanceof LI)
			return ((LI) target).getFont(0);
		return null;
	}
	
	private Font getParentFont()
	{
		if(target instanceof C.NZ)
			return ((C.NZ)target).getParentFont();
		return null;
	}

	/**
	 * An LI uses the color of its font at position 0; any other target falls back to a new IZ(0).
	 */
	private IZ getTargetColor()
	{
		if(target instanceof C.NZ)
			return ((C.NZ)target).getFont().getColor();
		else if(target instanceof LI)
			return ((LI)target).getFont(0).getColor();
		return new IZ(0);
	}
	
	protected static double angleUnit = 60000d;

	private void writeBodyProperties(NI style, com.mirafen.util.HB writer)
	{

		writer.startElement("a:bodyPr");

		// anchor
		if (!style.isVerticalAlignmentAuto())
			writer.writeAttribute("anchor", getAnchorValue(style.getVerticalAlignment()));

		// rotation
		if (!style.isOrientationAuto())
		{
			style.getOrientationType();
			
			// scale to DrawingML angle units, reversing the direction
			double  angle = style.getOrientationValue();
			// For example, an orientation value of 45 gives rot = -2700000.
			int  degrees = -(int)(angle * angleUnit);
			writer.writeAttribute("rot", degrees);
		}
		
		writer.finishElement();
	}

	/**
	 * Values outside 0 to 4 return null.
	 */
	private String getAnchorValue(int vAlign)
	{
		switch (vAlign)
		{
			case 0: // top
				return "t";
			case 1: // middle
				return "ctr";
			case 2: // bottom
				return "b";
			case 3: // justify
				return "just";
			case 4: // distributed
				return "dist";
			default:
				return null;
		}
	}

	private void writeListStyle(LI text, HB writer)
	{
		writer.startElement("a:lstStyle");
		writer.finishElement();
	}

	private void writeParagraphs(LI text, HB writer)
	{
		String str = text.getText();

		// Null or empty text becomes "", which writeParagraph then treats as having no runs.
		if (TJ.isNullOrEmpty(str, false))
			str = "";
		writeParagraph(str, text, writer);
	}

	private void writeParagraph(String str, LI text, HB writer)
	{

		Font defaultFont = book.getDefaultFont();

		writer.startElement("a:p");

		writeParagraphProperties(text, writer);

		NI style = text.getStyle();

		// An empty string produces an a:p that holds only its a:pPr.
		if (TJ.isNotNullOrEmpty(str, false))
		{
			MI fonts = style.getRuns();
			if (fonts != null && fonts.getNumFonts() > 0)
			{
				// write a run for each font change
				int numberOfRuns = fonts.getNumFonts();
				for (int i = 0; i < numberOfRuns; i++)
				{
					int index = fonts.getFontPos(i);
					String substr;
					// Each run ends where the next font position starts and the last run runs to
					// the end; for "Hello world" with positions 0 and 5 this gives "Hello" and "
					// world".
					if (i == numberOfRuns - 1)
						substr = str.substring(index);
					else
						substr = str.substring(index, fonts.getFontPos(i + 1));

					writeRun(text, defaultFont, fonts.getFont(i), substr, writer);
				}
			} else
			{
				// one big font run
				writeRun(text, defaultFont, null, str, writer);
			}
		}

		writer.finishElement();
	}

	private void writeParagraphProperties(LI text, HB writer)
	{
		NI style = text.getStyle();

		writer.startElement("a:pPr");

		// alignment
		if (!style.isHorizontalAlignmentAuto())
			writer.writeAttribute("algn", getAlignValue(style.getHorizontalAlignment()));

		// RTL
		if (style.getReadingOrder() == 2)
			writer.writeAttribute("rtl", "1");

		writeDefaultRunProperties(text, writer);

		writer.finishElement();
	}

	/**
	 * Both 0 and 1 map to left, and 4, 6 and any other value return null.
	 */
	private String getAlignValue(int hAlignment)
	{
		switch (hAlignment)
		{
			case 0:
			case 1:
				return "l";
			case 2:
				return "ctr";
			case 3:
				return "r";
			case 5:
				return "just";
			case 7:
				return "dist";
			default:
				return null;
		}
	}

	private void writeRun(LI text, Font defaultFont, Font font, String str, HB writer)
	{
		writer.startElement("a:r");

		// Runs without a font, or whose font does not compare as 1 against the book default, get
		// no a:rPr and inherit the defaults.
		if (font != null && font.compare(defaultFont) == 1)
		{
			writer.startElement("a:rPr");
			
			writer.writeAttribute("b", font.getBold() ? "1" : "0");
			writer.writeAttribute("i", font.getItalic() ? "1" : "0");
			
			boolean strike = font.getStrikeout();
			if(strike != defaultFont.getStrikeout())
			{
				writer.writeAttribute("strike", (strike ? "sngStrike" : "noStrike"));
			}
			
			// Height is divided by 20 and scaled by 100, so a height of 220 gives sz 1100.
			writer.writeAttribute("sz", (short)(100* (font.getHeight()/20d)));
			
			boolean underline = font.getUnderline();
			if(underline != defaultFont.getUnderline())
			{
				writer.writeAttribute("u", underline ? "sng" : "none");
			}		
			
			// The color is compared by index only, so two colors with the same index are treated
			// as equal.
			if(font.getColor().getIndex() != defaultFont.getColor().getIndex()) {
				writeFillColor(font.getColor(), writer);
			}
			
			writeFontFaces("a:latin", font, writer);
			writeFontFaces("a:ea", font, writer);
			writeFontFaces("a:cs", font, writer);

			writer.finishElement();
			
		}

		writer.startElement("a:t");

		writer.writeText(AM.encodeXML(str));

		writer.finishElement();

		writer.finishElement();
	}
	
	private void writeFontFaces(String tag, Font font, HB writer)
	{
		writer.startElement(tag);

		// font name
		writer.writeAttribute("typeface", font.getName());

		// character set
		int charSet = font.getCharSet();
		// The charset attribute is written only for the values 0, 1 and 2.
		if (charSet == 0 || charSet == 1 || charSet == 2)
			writer.writeAttribute("charset", charSet);
		
		writer.finishElement();
	}

	private void writeDefaultRunProperties(LI text, HB writer)
	{
		Font font = getTargetFont();		
	
		Font defaultFont = getParentFont();
		// Without a parent font, the baseline is a copy of the book default that is forced bold
		// and given size 360, so a target font that matches the book default still writes b="0".
		if(defaultFont==null)
		{
			defaultFont = new Font(book.getDefaultFont());
			defaultFont.setBold(true);
			defaultFont.setSize((short)(360));
		}
		else
		{
			// A copy is made so that the parent font is never changed.
			defaultFont = new Font(defaultFont);
		}
		
		if(font!=null)
		{
			writer.startElement("a:defRPr");

			boolean bold = font.getBold();
			if(bold != defaultFont.getBold())
			{
				writer.writeAttribute("b", bold ? "1" : "0");
			}
						
			boolean italic = font.getItalic();
			if(italic != defaultFont.getItalic())
			{
				writer.writeAttribute("i", italic ? "1" : "0");
			}
					
			boolean strike = font.getStrikeout();
			if(strike != defaultFont.getStrikeout())
			{
				writer.writeAttribute("strike", (strike ? "sngStrike" : "noStrike"));
			}
			
			int size = font.getHeight();
			if(size != defaultFont.getHeight())
			{
			
				writer.writeAttribute("sz", (short)(100* (size/20d)));
			}
			
			boolean underline = font.getUnderline();
			if(underline != defaultFont.getUnderline())
			{
				writer.writeAttribute("u", underline ? "sng" : "none");
			}		
									
			// A C.NZ that uses the default font skips the fill color.
			if(!hasDefaultFont()) {
				writeFillColor(getTargetColor(), writer);
			}
						
			writeFontFaces("a:latin", font, writer);
			writeFontFaces("a:ea", font, writer);
			writeFontFaces("a:cs", font, writer);

			writer.finishElement();
		}
	}
	
}
