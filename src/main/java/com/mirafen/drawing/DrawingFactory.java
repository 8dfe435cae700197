package com.mirafen.drawing;

/**
 * Makes the objects that show drawings in a view.
 */
public interface DrawingFactory
{
}
