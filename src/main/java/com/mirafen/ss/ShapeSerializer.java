package com.mirafen.ss;

import com.mirafen.drawing.ShapeImpl;

import java.io.StringWriter;

/**
 * Base class of the serializers that write a shape into a drawing or VML part. SerializeShapeType
 * writes nothing unless a subclass overrides it.
 */
public abstract class ShapeSerializer
{
    public ShapeSerializer()
    {
    }

    public void SerializeShapeType(StringWriter sw)
    {
    }

    public abstract void Serialize(StringWriter sw, ShapeImpl shape, DrawingPartWriter drawingPartWriter);

    /** The VML anchor of the shape: "col1, dx1, row1, dy1, col2, dx2, row2, dy2" in pixels. */
    public static String GetAnchorValue(ShapeImpl shape)
    {
        ClientAnchorImpl anchor = (ClientAnchorImpl) shape.getClientAnchor();
        com.mirafen.paint.LongRect size = new com.mirafen.paint.LongRect();
        ((FormControlDrawing) shape.m_dg).getRCSize(anchor, size);
        // The sizes of the anchor's corner cells in twips become whole pixels at 96 per 1440; the
        // offsets are 1024ths of the column width and 256ths of the row height.
        int dx1 = (int) (anchor.m_nC1 / 1024.0 * (int) (size.left / 1440.0 * 96));
        int dx2 = (int) (anchor.m_nC2 / 1024.0 * (int) (size.right / 1440.0 * 96));
        int dy1 = (int) (anchor.m_nR1 / 256.0 * (int) (size.top / 1440.0 * 96));
        int dy2 = (int) (anchor.m_nR2 / 256.0 * (int) (size.bottom / 1440.0 * 96));
        return anchor.getCol1() + ", " + dx1 + ", " + anchor.getRow1() + ", " + dy1 + ", "
            + anchor.getCol2() + ", " + dx2 + ", " + anchor.getRow2() + ", " + dy2;
    }
}
