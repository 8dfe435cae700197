package com.mirafen.util;

/**
 * The format that a chart legend item takes over from the series it stands for.
 */
public interface LegendFormat
{
}
