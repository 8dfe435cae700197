package com.mirafen.spreadsheet;

import com.mirafen.ss.ShapeSerializer;

/**
 * Base class of the serializers that write a shape into a VML part of a sheet. SerializeShapeType
 * writes nothing unless a subclass overrides it, and GetAnchorValue gives the VML anchor.
 */
public abstract class VmlShapeWriter extends ShapeSerializer
{
}
