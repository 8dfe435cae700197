package com.mirafen.drawing;

/**
 * Makes the user interface objects of drawings.
 */
public interface DrawingUiFactory
{
}
