package com.mirafen.util;

import com.mirafen.CellException;
import com.mirafen.ss.UiResources;

/**
 * Thrown when an extract range or a pivot target area cannot take the result.
 */
public class ExtractRangeException extends EditException
{
    /** rscBadExtractRange, index 21 of UiResources. */
    public final static EType eBadExtractRange = new EType(UiResources.class, 1073741845);

    public ExtractRangeException()
    {
        this(eBadExtractRange);
    }

    public ExtractRangeException(CellException.EType type)
    {
        super(type);
    }
}
