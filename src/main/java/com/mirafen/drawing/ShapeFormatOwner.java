package com.mirafen.drawing;

/**
 * What a shape format belongs to: the drawing group whose pictures and palette its fill uses.
 */
public interface ShapeFormatOwner extends DrawingGroupProvider
{
}
