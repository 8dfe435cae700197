package com.mirafen.util;

/**
 * The TextFormatter under the name that the pivot summaries use.
 */
public class TextUtil extends TextFormatter
{
}
