package com.mirafen.paint;

/** Colours written as hexadecimal text, as the xlsx parts hold them. */
public final class HexUtil
{
    private HexUtil()
    {
    }

    /** Alpha, red, green and blue as eight upper-case hex digits ("FF00FF00"). */
    public static String toHexString8(final int argb)
    {
        return String.format("%08X", argb);
    }

    /** Red, green and blue as six upper-case hex digits ("00FF00"). */
    public static String toHexString6(final int rgb)
    {
        return String.format("%06X", rgb & 0xFFFFFF);
    }
}
