package com.mirafen.util;

/**
 * The text buffer that value formats write into, under the name that the filter, chart and
 * printing code use.
 */
public class FormattedTextBuffer extends FormatOutput
{
    public FormattedTextBuffer()
    {
    }
}
