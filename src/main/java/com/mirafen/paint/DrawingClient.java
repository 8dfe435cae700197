package com.mirafen.paint;

/**
 * The name that the drawing readers give FontRun: one font of a rich text string and the position
 * where it starts.
 */
public class DrawingClient extends FontRun {
}
