package com.mirafen.util;

/**
 * An object that keeps an element of the book's range cache (see SSRangeHolder, which says what
 * such a holder does).
 */
public interface RangeHolder
{
}
