package com.mirafen.spreadsheet;

/**
 * Boolean helpers of the record writers: a logical is written as the number 1 or 0.
 */
public final class BooleanUtil
{
    private BooleanUtil()
    {
    }

    /** 1 for true, 0 for false. */
    public static int b2i(boolean value)
    {
        return value ? 1 : 0;
    }
}
