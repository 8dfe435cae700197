/*
 * Writes the VML markup for a cell comment (note) shape into a StringWriter. Serialize first emits
 * the shape type definition, then a hidden shape that references it by id. The shape carries a
 * fill, a shadow and an empty left-aligned text box, followed by client data that anchors the note
 * to its row and column.
 */
package com.mirafen.spreadsheet;

import com.mirafen.drawing.AutoShapeImpl;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.ss.DrawingPartWriter;

import java.io.StringWriter;

public class CommentVmlWriter extends VmlShapeWriter
{
    public void SerializeShapeType( StringWriter writer )
    {
    	// The id written here must match the type attribute "#_x0000_t202" that Serialize puts on
    	// the shape, or the shape has no type definition to refer to.
    	writer.write("<v:shapetype id=\"_x0000_t202\" coordsize=\"21600,21600\" o:spt=\"202\" path=\"m,l,21600r21600,l21600,xe\" />"); 
    }
	
	public void Serialize( StringWriter writer, ShapeImpl impl, DrawingPartWriter context )
	{
		// The shape type is written on every call, so each serialized note carries its own copy of
		// the definition.
		SerializeShapeType( writer ); //write the common part
		
		//init the shape tag
		writer.write("<v:shape id=\"_x0000_s0\" type=\"#_x0000_t202\" style=\"visibility:hidden\" fillColor=\"#ffffe1\" o:insetmode=\"auto\">");
							
		// v:shadow element
		writer.write("<v:shadow on=\"t\" color=\"black\" obscured=\"t\" />");
							
		// v:textbox element
		writer.write("<v:textbox style=\"mso-direction-alt:auto\">");
		writer.write("<div style=\"text-align:left\" />");
		writer.write("</v:textbox>");
		
						
		// The client data goes inside the v:shape element, after the text box and before the
		// closing tag.
		writeClientData( writer, impl );
						
		writer.write("</v:shape>");
	}
	
	private void writeClientData( StringWriter writer, ShapeImpl impl )
	{	
		// impl must be an AutoShapeImpl; any other shape throws ClassCastException.
		AutoShapeImpl cellShape = (AutoShapeImpl) impl;
		short row = cellShape.getRow();
		short col = cellShape.getCol();
		// The anchor string comes from the base writer, while the row and column come straight
		// from the cast shape.
		String sAnchor = GetAnchorValue( impl );
		writer.write("<x:ClientData ObjectType=\"Note\">");
		writer.write("<x:MoveWithCells>True</x:MoveWithCells>");
		writer.write("<x:SizeWithCells>True</x:SizeWithCells>");
		writer.write( "<x:Anchor>" + sAnchor + "</x:Anchor>" );
		// Row and column are written as the raw short values held by the shape, with no offset
		// applied.
		writer.write( "<x:Row>" + row + "</x:Row>");
		writer.write( "<x:Column>" + col + "</x:Column>");
		writer.write("</x:ClientData>");
	}
}
