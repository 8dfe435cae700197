package com.mirafen.util;

/**
 * An item that a chart legend shows with a style of its own, such as a pivot data field.
 */
public interface LegendStyle
{
}
