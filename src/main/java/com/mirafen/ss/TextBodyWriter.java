/*
 * Serializes a text body as DrawingML: a bodyPr element with vertical anchor and rotation, an
 * empty lstStyle, and one paragraph whose properties carry alignment, direction and default run
 * properties, followed by one run per font run. The writeTextContainer methods are the entry
 * points. The private helpers share the book's default font and the textSource field, which
 * decides where the current font, parent font and color come from. Color output is delegated to
 * the owner, and owners other than TextBoxShapeSerializer or ChartXmlWriter get no color element.
 */
package com.mirafen.ss;

import com.mirafen.paint.CellTextFormat;
import xml.XmlUtil;
import com.mirafen.paint.ColorRef;
import com.mirafen.paint.Font;
import com.mirafen.paint.FontRunList;
import com.mirafen.paint.LineText;
import com.mirafen.util.StringUtil;
import com.mirafen.util.XmlWriter;

import java.io.StringWriter;

public class TextBodyWriter
{
	Book book;
	/**
	 * Set by the LineText StringWriter overload and by the ChartLabel overload, and read by
	 * currentFont, parentFont, fontColor and hasDefaultFont; other sources make those helpers fall
	 * back to null, false or color 0.
	 */
	Object textSource;
	Object owner;
	// DrawingML rotation units per degree
	protected static double angleScale = 60000;

	public TextBodyWriter( Book book, Object owner )
	{
		this.book = book;
		this.owner = owner;
	}

	/**
	 * Stores the LineText as textSource before writing so that the font helpers read from it.
	 */
	public void writeTextContainer( LineText lineText, StringWriter writer )
	{
		this.textSource = lineText;
		XmlWriter xml = new XmlWriter( writer );

		xml.startElement( "xdr:txBody" );

		writeBodyProperties( lineText.getStyle(), xml );

		writeListStyle( lineText, xml );

		writeParagraph( lineText, xml );

		xml.finishElement(); // end element "xdr:txBody"
	}

	/**
	 * Unlike the StringWriter overload, this one leaves textSource as it was, so default run
	 * properties use whatever source was last stored; on a new writer there is none and no defRPr
	 * is written.
	 */
	public void writeTextContainer( LineText lineText, XmlWriter xml )
	{
		xml.startElement( "xdr:txBody" );

		writeBodyProperties( lineText.getStyle(), xml );

		writeListStyle( lineText, xml );

		writeParagraph( lineText, xml );

		xml.finishElement(); // end element "xdr:txBody"
	}

	/**
	 * Copies the label text and style into a temporary LineText; no txBody element is opened here,
	 * so the caller supplies the enclosing element.
	 */
	public void writeTextContainer( app.chart.ChartLabel label, XmlWriter xml )
	{
		this.textSource = label;
		LineText lineText = new LineText();

		String text = label.getText();
		if ( text != null )
			lineText.getCharBuffer().append( text );
		lineText.getStyle().copy( label.getTextStyle(), null );

		writeBodyProperties( label.getTextStyle(), xml );

		writeListStyle( lineText, xml );

		writeParagraph( lineText, xml );

	}

	private void writeColorFill( ColorRef colorRef, XmlWriter xml )
	{
		if ( owner instanceof TextBoxShapeSerializer )
			( ( TextBoxShapeSerializer ) owner ).writeColor( colorRef, xml );

		if ( owner instanceof ChartXmlWriter )
			( ( ChartXmlWriter ) owner ).writeSolidFillColor( colorRef, xml );
	}

	private boolean hasDefaultFont()
	{
		if ( textSource instanceof app.chart.ChartLabel )
			return ( ( app.chart.ChartLabel ) textSource ).isDefaultFont();

		return false;
	}

	private Font currentFont()
	{
		if ( textSource instanceof app.chart.ChartLabel )
		{

			return ( ( app.chart.ChartLabel ) textSource ).getFont();

		}
		else if ( textSource instanceof LineText )
			return ( ( LineText ) textSource ).getFont( 0 );

		return null;
	}

	private Font parentFont()
	{
		if ( textSource instanceof app.chart.ChartLabel )
			return ( ( app.chart.ChartLabel ) textSource ).getParentFont();

		return null;
	}

	private ColorRef fontColor()
	{
		if ( textSource instanceof app.chart.ChartLabel )
			return ( ( app.chart.ChartLabel ) textSource ).getFont().getColor();
		else if ( textSource instanceof LineText )
			return ( ( LineText ) textSource ).getFont( 0 ).getColor();

		return new ColorRef( 0 );
	}

	private void writeBodyProperties( CellTextFormat style, XmlWriter xml )
	{
		xml.startElement( "a:bodyPr" );

		if ( !style.isVerticalAlignmentAuto() )
			xml.writeAttribute( "anchor", getVerticalAnchor( style.getVerticalAlignment() ) );

		if ( !style.isOrientationAuto() )
		{
			style.getOrientationType();
			// Rotation is scaled and negated: an orientation of 45 becomes rot -2700000.
			xml.writeAttribute( "rot", -( int ) ( style.getOrientationValue() * angleScale ) );
		}
		xml.finishElement(); // end element "a:bodyPr"
	}

	/**
	 * Codes outside 0 to 4 give null.
	 */
	private String getVerticalAnchor( int i )
	{
		String value = null;
		switch ( i )
		{
			case 0 :
				value = "t";
				break;
			case 1 :
				value = "ctr";
				break;
			case 2 :
				value = "b";
				break;
			case 3 :
				value = "just";
				break;
			case 4 :
				value = "dist";
				break;
		}

		return value;
	}

	private void writeListStyle( LineText lineText, XmlWriter xml )
	{
		xml.startElement( "a:lstStyle" );
		xml.finishElement();
	}

	private void writeParagraph( LineText lineText, XmlWriter xml )
	{
		String text = lineText.getText();
		// Null or empty text becomes an empty string, which yields a paragraph that holds only its
		// properties.
		writeParagraphText( StringUtil.isNullOrEmpty( text, false ) ? "" : text, lineText, xml );
	}

	private void writeParagraphText( String s, LineText lineText, XmlWriter xml )
	{

		Font defaultFont = book.getDefaultFont();
		xml.startElement( "a:p" );

		writeParagraphProperties( lineText, xml );

		CellTextFormat style = lineText.getStyle();

		if ( StringUtil.isNotNullOrEmpty( s, false ) )
		{
			FontRunList runList = style.getRuns();
		    if (runList != null && runList.getNumFonts() > 0){			
				int numFonts = runList.getNumFonts();
				for ( int i = 0; i < numFonts; i++ )
				{
					// Font positions are run start offsets; each run ends where the next one
					// starts and the last runs to the end. For "Hello world" with positions 0 and
					// 6, the runs are "Hello " and "world".
					int fontpos = runList.getFontPos( i );
					String str;
					if ( i == numFonts - 1 )
						str = s.substring( fontpos );
					else
						str = s.substring( fontpos, runList.getFontPos( i + 1 ) );
					writeRun( lineText, defaultFont, runList.getFont( i ), str, xml );
				}
			} else {
				// Without font runs, the whole text is one run with no rPr.
				writeRun( lineText, defaultFont, null, s, xml );
			}
		}
		xml.finishElement();
	}

	private void writeParagraphProperties( LineText lineText, XmlWriter xml )
	{
		CellTextFormat style = lineText.getStyle();
		xml.startElement( "a:pPr" );

		if ( !style.isHorizontalAlignmentAuto() )
			xml.writeAttribute( "algn", getHorizontalAlign( style.getHorizontalAlignment() ) );
		if ( style.getReadingOrder() == 2 )
			xml.writeAttribute( "rtl", "1" );

		writeDefaultRunProperties( lineText, xml );

		xml.finishElement(); // end element "a:pPr"

	}

	/**
	 * Codes 0 and 1 both give left; 4, 6 and any other unlisted code give null.
	 */
	private String getHorizontalAlign( int i )
	{
		String value = null;
		switch ( i )
		{
			case 0 :
			case 1 :
				value = "l";
				break;

			case 2 :
				value = "ctr";
				break;

			case 3 :
				value = "r";
				break;

			case 5 :
				value = "just";
				break;

			case 7 :
				value = "dist";
				break;
		}

		return value;
	}

	private void writeRun( LineText lineText, Font defaultFont, Font runFont, String s, XmlWriter xml )
	{

		xml.startElement( "a:r" );
		// a:rPr

		if ( runFont != null )
		{
			// Run properties are written only when compare returns 1. Bold and italic are then
			// always written, while strike, underline and color are written only when they differ
			// from the book default.
			if ( runFont.compare( defaultFont ) == 1 )
			{
				xml.startElement( "a:rPr" );
				xml.writeAttribute( "b", runFont.getBold() ? "1" : "0" );
				xml.writeAttribute( "i", runFont.getItalic() ? "1" : "0" );
				boolean strikeout1 = runFont.getStrikeout();
				if ( strikeout1 != defaultFont.getStrikeout() )
					xml.writeAttribute( "strike", strikeout1 ? "sngStrike" : "noStrike" );

				// The height is divided by 20 and scaled by 100: a height of 220 gives sz 1100.
				short size = ( short ) ( runFont.getHeight() / 20.0 * 100 );
				xml.writeAttribute( "sz", size );
				boolean underline1 = runFont.getUnderline();
				if ( underline1 != defaultFont.getUnderline() )
					xml.writeAttribute( "u", underline1 ? "sng" : "none" );

				if ( runFont.getColor().getIndex() != defaultFont.getColor().getIndex() ) 
				    writeColorFill( runFont.getColor(), xml );

				writeFontTypeface( "a:latin", runFont, xml );
				writeFontTypeface( "a:ea", runFont, xml );
				writeFontTypeface( "a:cs", runFont, xml );

				xml.finishElement(); // end element "a:rPr"
			}
		}
		xml.startElement( "a:t" );
		xml.writeText( XmlUtil.encodeXML( s ) );
		xml.finishElement(); // end element "a:t"

		xml.finishElement(); // end element "a:r"
	}

	private void writeFontTypeface( String text, Font font, XmlWriter xml )
	{
		xml.startElement( text );
		xml.writeAttribute( "typeface", font.getName() );
		int i = font.getCharSet();
		if ( i == 0 || i == 1 || i == 2 ) // only ANSI, DEFAULT and SYMBOL charsets are written
			xml.writeAttribute( "charset", i );
		xml.finishElement();
	}

	private void writeDefaultRunProperties( LineText lineText, XmlWriter xml )
	{
		// The base is the parent font, or, when there is no parent, the book default made bold
		// with size 360; each attribute is written only where the current font differs from this
		// base.
		Font font = currentFont();
		Font parentFont = parentFont();
		Font baseFont;
		if ( parentFont == null )
		{
			baseFont = new Font( book.getDefaultFont() );
			baseFont.setBold( true );
			baseFont.setSize( ( short ) 360 );
		}
		else
		{
			baseFont = new Font( parentFont );
		}

		// With no current font, such as for a source that is neither a label nor a LineText, no
		// defRPr element is written.
		if ( font != null )
		{
			xml.startElement( "a:defRPr" );

			boolean bold = font.getBold();
			if ( bold != baseFont.getBold() )
				xml.writeAttribute( "b", bold ? "1" : "0" );
			boolean italic = font.getItalic();
			if ( italic != baseFont.getItalic() )
				xml.writeAttribute( "i", italic ? "1" : "0" );
			boolean strikeout = font.getStrikeout();
			if ( strikeout != baseFont.getStrikeout() )
				xml.writeAttribute( "strike", strikeout ? "sngStrike" : "noStrike" );
			int height = font.getHeight();
			if ( height != baseFont.getHeight() )
			{
				short size = ( short ) ( height / 20.0 * 100 );
				xml.writeAttribute( "sz", size );
			}
			boolean underline = font.getUnderline();
			if ( underline != baseFont.getUnderline() )
				xml.writeAttribute( "u", underline ? "sng" : "none" );

			// Color is always written unless a chart label reports a default font.
			if ( ! hasDefaultFont() )
				writeColorFill( fontColor(), xml );

			writeFontTypeface( "a:latin", font, xml );
			writeFontTypeface( "a:ea", font, xml );
			writeFontTypeface( "a:cs", font, xml );

			xml.finishElement(); // end element "a:defRPr"
		}
	}
}
