package com.mirafen.spreadsheet;

import com.mirafen.drawing.AutoShapeImpl;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.ss.DrawingPartWriter;
import com.mirafen.util.CharBuffer;

import java.io.StringWriter;

import xml.XmlUtil;

public class ShapeXmlSerializer extends ShapeXmlWriter {

	/**
	 * Writes nothing for a shape with no stored OpenXML buffer. sh must be a AutoShapeImpl, and
	 * the stored buffer is written verbatim between the anchor and the clientData element.
	 */
	public void Serialize(StringWriter writer, ShapeImpl sh, DrawingPartWriter ctx) 
	{
		AutoShapeImpl cts = (AutoShapeImpl) sh;
		String buf = cts.getOpenXMLStringBuffer();
		if (buf != null)
		{
			writer.write("<xdr:twoCellAnchor editAs=\"oneCell\">");
			writeAnchor(sh, writer, ctx);
			writer.write(buf);
			writer.write("<xdr:clientData/>");
			writer.write("</xdr:twoCellAnchor>");
				
		}		
		
	}


	protected void writeClientData(StringWriter writer, ShapeImpl shapelocal, DrawingPartWriter context2) {
		CharBuffer tmp = new CharBuffer();
		String id = String.valueOf(shapelocal.getClientData().getID());
    String name = XmlUtil.encodeXML(shapelocal.getName(tmp).toString());
    // The shape name is written as both name and descr.
    writer.write("<xdr:cNvPr id=\"" + id + "\" name=\""
        + name + "\" descr=\"" + name + "\" />"); 
		
	}

}
