package com.mirafen.drawing;

/**
 * A controller that edits the drawing shown in it.
 */
public interface DrawingEditHost
{
}
