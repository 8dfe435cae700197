package com.mirafen.util;

/**
 * Fills the %1, %2, ... places of a resource text with arguments.
 */
public class TextFormatter
{
    public static String formatString(String pattern, String arg1)
    {
        return LocalizedResources.formatString(pattern, new String[] { arg1 });
    }

    public static String formatString(String pattern, String arg1, String arg2)
    {
        return LocalizedResources.formatString(pattern, new String[] { arg1, arg2 });
    }
}
