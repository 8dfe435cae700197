package com.mirafen.drawing;

/**
 * The constants shared by shapes: the kinds of shape.
 */
public interface ShapeConstants extends PaneHost
{
}
