package com.mirafen.spreadsheet;

import com.mirafen.drawing.ShapeImpl;
import com.mirafen.ss.ShapeSerializer;

import java.io.StringWriter;

/**
 * Base class of the serializers that write a shape into a VML part of a sheet. SerializeShapeType
 * writes nothing unless a subclass overrides it.
 */
public abstract class VmlShapeWriter
{
    public void SerializeShapeType(StringWriter writer)
    {
    }

    public abstract void Serialize(StringWriter writer, ShapeImpl shape, XlsxDrawingHandler context);

    /** The VML anchor of the shape: "col1, dx1, row1, dy1, col2, dx2, row2, dy2" in pixels. */
    public static String GetAnchorValue(ShapeImpl shape)
    {
        return ShapeSerializer.GetAnchorValue(shape);
    }
}
