package com.mirafen.drawing;

/**
 * Marks the classes that convert the colors of drawings between palette and RGB forms.
 */
public interface ColorConstants
{
}
