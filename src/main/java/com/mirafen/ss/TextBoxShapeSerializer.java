/*
 * Writes one text box shape as a DrawingML xdr:twoCellAnchor by appending literal markup to a
 * StringWriter. Serialize first looks up the shape's book, then writes the anchor, the non-visual
 * properties flagged as a text box, the shape properties and last the text body through
 * TextBodyWriter. The shape properties hold a fixed transform, a rectangle geometry, a solid fill
 * from the shape's fill colour and a line from its width and colour. Every colour passes through
 * the book's palette, so the colour and text helpers depend on the book field that Serialize sets.
 */
package com.mirafen.ss;

import com.mirafen.drawing.FillFormatData;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.paint.Brush;
import com.mirafen.paint.ColorRef;
import com.mirafen.paint.FillStyle;
import com.mirafen.paint.LineText;
import com.mirafen.paint.Pen;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.XmlWriter;

import java.io.StringWriter;

/**
 * Writes a text box shape as a DrawingML two-cell anchor.
 */
public class TextBoxShapeSerializer extends DrawingShapeWriter
{
	/**
	 * Assigned at the start of each Serialize call; toHexColor and writeText read it, so they need
	 * Serialize to have run first or book.getPalette fails on null.
	 */
	Book book;

	@Override
	public void Serialize(StringWriter writer, ShapeImpl shape, DrawingPartWriter drawingPartWriter)
	{
		book = Sheet.fromDrawingClient(shape.m_dg.getClient()).getBook();
		
		writer.write("<xdr:twoCellAnchor editAs=\"oneCell\">");
		writeAnchor(shape, writer, drawingPartWriter);
		writer.write("<xdr:sp macro=\"\" textlink=\"\">");
		writeNvSpPr(writer, shape, drawingPartWriter);
		writeShapeProperties(writer,  shape, drawingPartWriter);

		// Inside xdr:sp DrawingML expects nvSpPr, then spPr, then the text body, so these calls
		// must stay in this order.
		writeText(shape.m_ct.getMFText(), writer);

		writer.write("</xdr:sp>");
		writer.write("<xdr:clientData />");
		writer.write("</xdr:twoCellAnchor>");
	}

	private void writeShapeProperties(StringWriter writer, ShapeImpl shape, DrawingPartWriter drawingPartWriter)
	{
		writer.write("<xdr:spPr>");
		// <a:xfrm>
		writer.write("<a:xfrm>");
		// Offset and extent are constants and do not depend on the shape.
		writer.write("<a:off x=\"0\" y=\"1\" />");
		writer.write("<a:ext cx=\"2076450\" cy=\"1557338\" />");
		writer.write("</a:xfrm>");
		// <a:prstGeom prst="rect">
		writer.write("<a:prstGeom prst=\"rect\">");
		// <a:avLst />
		writer.write("<a:avLst />");
		// </a:prstGeom>
		writer.write("</a:prstGeom>");

		// The shape's fill colour becomes a solid FillFormat so that writeFill can choose the
		// element from its brush.
		app.chart.FillFormat fillFormat = new app.chart.FillFormat();
		fillFormat.setSolid(shape.getFillColor(), 0);
		writeFill(fillFormat, writer);  

		Pen pen = new Pen();
		pen.setWidthEMUs(shape.getLineWidth());
		pen.setColor(new ColorRef(shape.getLineColor()));
		writeLine(pen, writer);

		writer.write("</xdr:spPr>");
	}

	private void writeNvSpPr(StringWriter writer, ShapeImpl shape, DrawingPartWriter drawingPartWriter)
	{
		writer.write("<xdr:nvSpPr>");
		writeNonVisualProps(writer, shape, drawingPartWriter);
		writer.write("<xdr:cNvSpPr txBox=\"1\" />");
		writer.write("</xdr:nvSpPr>");
	}

	private void writeFill(app.chart.FillFormat fill, StringWriter writer)
	{
		// An automatic fill, or a brush that is neither solid, pattern nor hollow, writes no fill
		// element at all.
		if (!fill.isAuto())
		{
			if (fill.getBrush().isSolid())
			{
				writeSolidFill(fill.getForeColor(), writer);
			}
			else if (fill.getBrush().isPattern())
			{
				writePatternFill(fill, writer);
			}
			else if (fill.getBrush().isHollow())
			{
				writeNoFill(writer);
			}
		}
	}

	private void writeLine(Pen pen, StringWriter writer)
	{
		writer.write("<a:ln ");
		{
			// The w attribute is written only for a nonzero weight, but its value comes from
			// getWidthEMUs.
			if (pen.getWeight() != 0)
			{
				writer.write("w=\"" + pen.getWidthEMUs() + "\"");
			}
		}
		writer.write(">");

		// A null pen gets noFill and no dash element; otherwise the colour is written before the
		// dash, the order a:ln requires.
		if (pen.isNull())
		{
			writeNoFill(writer);
		}
		else
		{
			writeSolidFill(pen.getColor(), writer);

			// dashName maps style codes 1 to 9 to DrawingML preset dash names, for example 4 gives
			// dash.
			short s = (short)pen.getStyle(); // map to one of those:
			writer.write("<a:prstDash val=\"" + (dashName(s)) + "\"></a:prstDash>");
		}

		writer.write("</a:ln>");
	}

	private void writeNoFill(StringWriter writer)
	{
		writer.write("<a:noFill>");
		writer.write("</a:noFill>");
	}

	protected void writeSolidFill(int color, StringWriter writer)
	{
		writer.write("<a:solidFill>");
		writer.write("<a:srgbClr val=\"" + toHexColor(color) + "\"></a:srgbClr>");
		writer.write("</a:solidFill>");
	}

	/**
	 * An index-only ColorRef is written from its index and any other from its RGB value; both go
	 * through the palette lookup in toHexColor.
	 */
	protected void writeColor(ColorRef color, XmlWriter xml)
	{
		xml.startElement("a:solidFill");
		{
			xml.startElement("a:srgbClr");
			if (color.isIndexOnly())
			{
				xml.writeAttribute("val", toHexColor(color.getIndex()));
			}
			else
			{
				xml.writeAttribute("val", toHexColor(color.getRGB()));
			}
			
			xml.finishElement();
		}
		xml.finishElement();
	}

	private void writeColorElement(String name, int color, StringWriter writer)
	{
		writer.write("<" + name + ">");
		writer.write("<a:srgbClr val=\"" + toHexColor(color) + "\"></a:srgbClr>");
		writer.write("</" + name + ">");
	}

	/**
	 * Resolves the colour through the book palette, keeps the low 24 bits and writes six hex
	 * digits; for example a palette result of 0x12345678 becomes 345678.
	 */
	private String toHexColor(int color)
	{
		int rgb = book.getPalette().getRGB(color);
		CharBuffer buffer = new CharBuffer();
		buffer.appendHex(rgb & 0xffffff, 6);
		return buffer.toString();
	}

	private void writePatternFill(app.chart.FillFormat fillFormat, StringWriter writer)
	{
		writer.write("<a:pattFill prst=\"");
		// A pattern type outside 0 to 47, including the -1 from patternType, gets no name from
		// prstPattern.
		writer.write(prstPattern(patternType(fillFormat.getBrush())) + "\">");
		writeColorElement("a:fgClr", fillFormat.getForeColor(), writer);
		writeColorElement("a:bgClr", fillFormat.getBackColor(), writer);
		writer.write("</a:pattFill>");
	}

	/**
	 * FillFormatData is tested before Brush, so a brush that is both uses msofillType; any other
	 * FillStyle yields -1.
	 */
	private int patternType(FillStyle brush)
	{
		if (brush instanceof FillFormatData)
		{
			return ((FillFormatData)brush).msofillType();
		}
		if (brush instanceof Brush)
		{
			return ((Brush)brush).getPattern();
		}
		return -1;
	}

	/**
	 * Maps pattern codes 0 to 47 to DrawingML preset pattern names, for example 7 gives smGrid;
	 * other values return null.
	 */
	private String prstPattern(int i)
	{
		switch (i)
		{
			case 0:
				return "pct5";
			case 1:
				return "pct50";
			case 2:
				return "ltDnDiag";
			case 3:
				return "vert";
			case 4:
				return "dashDnDiag";
			case 5:
				return "zigZag";
			case 6:
				return "divot";
			case 7:
				return "smGrid";
			case 8:
				return "pct10";
			case 9:
				return "pct60";
			case 10:
				return "ltUpDiag";
			case 11:
				return "horz";
			case 12:
				return "dashUpDiag";
			case 13:
				return "wave";
			case 14:
				return "dotGrid";
			case 15:
				return "lgGrid";
			case 16:
				return "pct20";
			case 17:
				return "pct70";
			case 18:
				return "dkDnDiag";
			case 19:
				return "narVert";
			case 20:
				return "dashHorz";
			case 21:
				return "diagBrick";
			case 22:
				return "dotDmnd";
			case 23:
				return "smCheck";
			case 24:
				return "pct25";
			case 25:
				return "pct75";
			case 26:
				return "dkUpDiag";
			case 27:
				return "narHorz";
			case 28:
				return "dashVert";
			case 29:
				return "horzBrick";
			case 30:
				return "shingle";
			case 31:
				return "lgCheck";
			case 32:
				return "pct30";
			case 33:
				return "pct80";
			case 34:
				return "wdDnDiag";
			case 35:
				return "dkVert";
			case 36:
				return "smConfetti";
			case 37:
				return "weave";
			case 38:
				return "trellis";
			case 39:
				return "openDmnd";
			case 40:
				return "pct40";
			case 41:
				return "pct90";
			case 42:
				return "wdUpDiag";
			case 43:
				return "dkHorz";
			case 44:
				return "lgConfetti";
			case 45:
				return "plaid";
			case 46:
				return "sphere";
			case 47:
				return "solidDmnd";
		}
		return null;
	}

	private String dashName(int i)
	{
		// <a:prstDash val="sysDash"/>
		switch (i)
		{
			case 1:
				return "solid";
			case 2:
				return "dot";
			case 3:
				return "sysDash";
			case 4:
				return "dash";
			case 5:
				return "dashDot";
			case 6:
				return "lgDash";
			case 7:
				return "lgDashDot";
			case 8:
				return "lgDashDotDot";
			case 9:
				return "sysDashDotDot";
			default:
				return null;
		}
	}

	private void writeText(LineText lineText, StringWriter writer)
	{		
		// A new TextBodyWriter is made on each call with the current book and this serializer.
		TextBodyWriter tbw = new TextBodyWriter(book, this);
		tbw.writeTextContainer(lineText, writer);
	}
}
