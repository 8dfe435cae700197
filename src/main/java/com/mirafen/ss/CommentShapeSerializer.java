/*
 * Turns one cell note into VML markup appended to a StringWriter. Serialize casts the shape to
 * AutoShapeImpl, gets a ShapeFormatImpl from the sheet's drawing client, loads the shape into it
 * and reads the fill to pick a colour. It then writes, in order, the shape type, a shape element
 * carrying id, visibility and fill, a shadow, and a text box holding an empty left-aligned div. It
 * finishes with the client-data block from the private anchor writer. The output is built by
 * string concatenation.
 */
package com.mirafen.ss;

import com.mirafen.CellException;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.paint.HexUtil;
import com.mirafen.spreadsheet.ShapeFormatImpl;

import java.io.StringWriter;

public class CommentShapeSerializer extends ShapeSerializer {

    public CommentShapeSerializer()
    {
    }

    @Override
    public void SerializeShapeType(StringWriter writer)
    {
        // Declares the text-box shape type that the type attribute in Serialize points to;
        // Serialize calls this ahead of each shape element it writes.
        writer.write("<v:shapetype id=\"_x0000_t202\" coordsize=\"21600,21600\" o:spt=\"202\" path=\"m,l,21600r21600,l21600,xe\" />");       
    }

    /**
     * Writes one note shape as VML, including its client-data anchor block. The shape must be an
     * AutoShapeImpl.
     */
    @Override
    public void Serialize(StringWriter writer, ShapeImpl shape, DrawingPartWriter level)
    {	
        com.mirafen.drawing.AutoShapeImpl autoShape = (com.mirafen.drawing.AutoShapeImpl)shape;
        ShapeFormatImpl shapeFormat = (ShapeFormatImpl)((Sheet.fromDrawingClient(shape.m_dg.getClient()).getDrawingClient()).createShapeFormat(shape.m_dg.m_dgg));

        try
        {
            // Loads this shape's properties into the format so that fill() describes this shape; a
            // CellException is only printed and writing carries on.
            shapeFormat.put(shape);
        }
        catch(CellException e)
        {
            e.printStackTrace();
        }
        com.mirafen.drawing.FillFormat fill = shapeFormat.fill();
        String fillColor = null;
        // Only a solid fill with a fore colour other than this one value is written. Every other
        // case falls back to ffffe1.
        if(fill.isSolid())
        {
            int rgb = fill.getForeColor().getRGB();
            if(rgb != 0x8000041)
                fillColor = HexUtil.toHexString6(rgb);
        }
        SerializeShapeType(writer);
        // The id is the shape's ID appended to a fixed prefix, so ID 1025 yields _x0000_s1025.
        writer.write("<v:shape id=\"_x0000_s" + shape.getID() + "\" ");
        writer.write("type=\"#_x0000_t202\" ");
        writer.write("style=\"visibility:" + (autoShape.visibility ? "visible" : "hidden") + "\" ");
        writer.write("fillColor=\"#" + (fillColor != null ? fillColor : "ffffe1") + "\" ");
        writer.write("o:insetmode=\"auto\">");
        writer.write("<v:shadow on=\"t\" color=\"black\" obscured=\"t\" />");
        writer.write("<v:textbox style=\"mso-direction-alt:auto\">");
        writer.write("<div style=\"text-align:left\" />");
        writer.write("</v:textbox>");
        // Has to run before the closing tag so the client data ends up nested inside v:shape.
        GetAnchorValue(writer, shape);
        writer.write("</v:shape>");
    }

    /**
     * Notes are written to move and size with their cells. Row and column come from the shape.
     */
    private void GetAnchorValue(StringWriter builder, ShapeImpl shape)
    {
        com.mirafen.drawing.AutoShapeImpl autoShape = (com.mirafen.drawing.AutoShapeImpl)shape;
        short row = autoShape.getRow();
        short col = autoShape.getCol();
        // The anchor text comes from the single-argument overload and is written unchanged, while
        // row and column are shorts written as decimal text.
        String anchor = GetAnchorValue(shape);
        
        builder.write("<x:ClientData ObjectType=\"Note\">");
        builder.write("<x:MoveWithCells>True</x:MoveWithCells>");
        builder.write("<x:SizeWithCells>True</x:SizeWithCells>");
        builder.write("<x:Anchor>" + anchor + "</x:Anchor>");
        builder.write("<x:Row>" + row + "</x:Row>");
        builder.write("<x:Column>" + col + "</x:Column>");
        builder.write("</x:ClientData>");
    }
}
