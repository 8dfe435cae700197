package com.mirafen.drawing;

/**
 * Receives the events of a drawing.
 */
public interface DrawingEvents
{
}
