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
        return YG.GetAnchorValue(shape);
    }
}
