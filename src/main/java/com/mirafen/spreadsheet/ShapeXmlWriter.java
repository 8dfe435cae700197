/*
 * Emits pieces of spreadsheet-drawing XML with the xdr prefix for a shape: a non-visual properties
 * element built from the shape's client data ID and name, and a from/to anchor pair. Anchor cell
 * positions come from the shape's client anchor, while offsets within those cells are converted to
 * EMUs by the shape's drawing before being written, with the top-left offsets going into from and
 * the bottom-right offsets into to.
 */
package com.mirafen.spreadsheet;

import com.mirafen.ss.ClientAnchorImpl;
import com.mirafen.ss.DrawingPartWriter;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.paint.RegionRect;
import com.mirafen.util.CharBuffer;

import java.io.StringWriter;

import xml.XmlUtil;

public class ShapeXmlWriter extends DrawingXmlSerializer 
{
	public void Serialize(StringWriter stringWriter, ShapeImpl shape, DrawingPartWriter ctx)
	{
		
	}
	
	protected void writeClientData(StringWriter stringWriter, ShapeImpl shape, DrawingPartWriter ctx)
	{
		CharBuffer charBuffer = new CharBuffer();
		String id = String.valueOf(shape.getClientData().getID());
		// The name is XML-escaped once and used for both name and descr; the ID is a number, so it
		// is written as is.
		String name = XmlUtil.encodeXML(shape.getName(charBuffer).toString());
		stringWriter.write("<xdr:cNvPr id=\"" + id + "\" name=\"" + name + "\" descr=\"" + name + "\" />");
	}
	
	protected void writeAnchor(ShapeImpl shape, StringWriter stringWriter, DrawingPartWriter ctx)
	{	    
	    ClientAnchorImpl anchor = (ClientAnchorImpl)shape.getClientAnchor();
	    RegionRect rcEmus = new RegionRect();
	    // Fills rcEmus with the anchor offsets in EMUs; writeFrom reads left and top, writeTo
	    // reads right and bottom, and from is written before to.
	    shape.m_dg.convertShapeOffsetsToEmus(anchor, rcEmus);
			
		writeFrom(anchor, rcEmus, stringWriter);			
		writeTo(anchor, rcEmus, stringWriter);			
	}
	
	private void writeFrom(ClientAnchorImpl anchor, RegionRect rcEmus, StringWriter stringWriter)
	{
		stringWriter.write("<xdr:from>");
		stringWriter.write("<xdr:col>" + anchor.getCol1() + "</xdr:col>");
		stringWriter.write("<xdr:colOff>" + rcEmus.left + "</xdr:colOff>");		
		stringWriter.write("<xdr:row>" + anchor.getRow1() + "</xdr:row>");		    	
		stringWriter.write("<xdr:rowOff>" + rcEmus.top + "</xdr:rowOff>");
		stringWriter.write("</xdr:from>");		
	}
	
	private void writeTo(ClientAnchorImpl anchor, RegionRect rcEmus, StringWriter stringWriter)
	{
		stringWriter.write("<xdr:to>");
		stringWriter.write("<xdr:col>" + anchor.getCol2() + "</xdr:col>");
		stringWriter.write("<xdr:colOff>" + rcEmus.right + "</xdr:colOff>");		
		stringWriter.write("<xdr:row>" + anchor.getRow2() + "</xdr:row>");		    	
		stringWriter.write("<xdr:rowOff>" + rcEmus.bottom + "</xdr:rowOff>");
		stringWriter.write("</xdr:to>");
	}
}
