package com.mirafen.spreadsheet;

import com.mirafen.ss.ShapeSerializer;

/**
 * Base class of the serializers that write a shape into a DrawingML part of a sheet; the drawing
 * handler they write for is a DrawingPartWriter, as for every ShapeSerializer.
 */
public abstract class DrawingXmlSerializer extends ShapeSerializer
{
}
