package com.mirafen.ss;

/**
 * Marks the model classes (book, sheet, view model, their settings) that the chart and file
 * code reach. It declares nothing of its own.
 */
public interface ChartAccess
{
}
