/*
 * Helpers that write a drawing shape's XML pieces: the non-visual properties element and the
 * anchor's from and to elements. Serialize itself writes nothing here, so callers in the package
 * or subclasses put these protected methods together.
 */
package com.mirafen.ss;

import com.mirafen.drawing.ShapeImpl;
import com.mirafen.paint.IntRect;
import com.mirafen.util.CharBuffer;

import java.io.StringWriter;

public class DrawingShapeWriter
    extends ShapeSerializer
{

    public DrawingShapeWriter()
    {
    }

    @Override
    public void Serialize(StringWriter stringWriter, ShapeImpl shape, DrawingPartWriter dw)
    {
    }

    /**
     * The id comes from the shape's client data. The shape name fills both name and descr; it is
     * escaped once and the result is used for both attributes.
     */
    protected void writeNonVisualProps(StringWriter stringWriter, ShapeImpl shape, DrawingPartWriter dw){
        CharBuffer name = new CharBuffer();
        String id = String.valueOf(shape.getClientData().getID());
        // The CharBuffer that getName returns is the one whose text is written, not necessarily
        // the buffer passed in.
        name = shape.getName(name);
        String shapeName = name.toString();

        String attrName = encodeAttribute(shapeName);

        stringWriter.write("<xdr:cNvPr id=\"" + id + "\" name=\"" + attrName + "\" descr=\"" + attrName + "\" />");
    }

    /**
     * Escapes the five XML special characters so the value can sit in a double-quoted attribute.
     * For example, a"b&c becomes a&quot;b&amp;c. A null value gives "".
     */
    private static String encodeAttribute(String value)
    {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Converts the anchor's offsets to EMUs into one rectangle. It then writes from with the
     * anchor's first column and row plus the rectangle's left and top, and to with the second
     * column and row plus its right and bottom. The shape's anchor must be a ClientAnchorImpl, or
     * the cast throws ClassCastException.
     */
    protected void writeAnchor(ShapeImpl shape,StringWriter stringWriter, DrawingPartWriter dw){
            ClientAnchorImpl name = (ClientAnchorImpl) shape.getClientAnchor();

            IntRect iRect = new IntRect();
            shape.m_dg.convertShapeOffsetsToEmus(name, iRect);

            writeFromAnchor(name,iRect, stringWriter);

            writeToAnchor(name, iRect, stringWriter);
    }

    private void writeFromAnchor(ClientAnchorImpl name,IntRect iRect, StringWriter stringWriter){
            stringWriter.write("<xdr:from>");
            int col1 = name.getCol1();
            stringWriter.write("<xdr:col>"+col1+"</xdr:col>");
            int left = iRect.left;
            stringWriter.write("<xdr:colOff>"+ left +"</xdr:colOff>");
            int row1 = name.getRow1();
            stringWriter.write("<xdr:row>"+row1+"</xdr:row>");
            int top = iRect.top;
            stringWriter.write("<xdr:rowOff>"+ top +"</xdr:rowOff>");
            stringWriter.write("</xdr:from>" );

    }

    /**
     * Elements are written in the order col, colOff, row, rowOff, the same order writeFromAnchor
     * uses.
     */
    private void writeToAnchor(ClientAnchorImpl name,IntRect iRect, StringWriter stringWriter){
        stringWriter.write("<xdr:to>");
        int col2 = name.getCol2();
        stringWriter.write("<xdr:col>"+col2+"</xdr:col>");
        int right = iRect.right;
        stringWriter.write("<xdr:colOff>"+ right +"</xdr:colOff>");
        int row2 = name.getRow2();
        stringWriter.write("<xdr:row>"+row2+"</xdr:row>");
        int bottom = iRect.bottom;
        stringWriter.write("<xdr:rowOff>"+ bottom +"</xdr:rowOff>");
        stringWriter.write("</xdr:to>");
    }

}
