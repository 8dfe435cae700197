package com.mirafen.drawing;

/**
 * The controller of a chart's view as the drawing's ClientController: the name under which the
 * chart edit controller takes part in textbox editing.
 */
public interface DrawingEditHost extends ClientController
{
}
