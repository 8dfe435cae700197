package com.mirafen.spreadsheet;

import com.mirafen.drawing.ShapeImpl;

import java.io.StringWriter;

/** Base class of the serializers that write a shape into a DrawingML part of a sheet. */
public abstract class DrawingXmlSerializer
{
    public abstract void Serialize(StringWriter writer, ShapeImpl shape, XlsxDrawingHandler context);
}
