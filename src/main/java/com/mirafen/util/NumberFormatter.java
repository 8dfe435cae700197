package com.mirafen.util;

/**
 * The DoubleTextFormatter under the name that LockableGroup uses, taking its decimal separator as
 * a CharHolder.
 */
public class NumberFormatter extends DoubleTextFormatter
{
    public void appendDoubleToBuf(double d, CharBuffer buf, CharHolder decimalSeparator)
    {
        appendDoubleToBuf(d, buf, decimalSeparator.m_ch);
    }
}
