package com.mirafen.ss;

/**
 * Marks a reference held by a formula engine to cells elsewhere, such as a consolidation range on
 * another sheet. It is the data producer of a pivot cache: refresh fills the cache from the source,
 * finishRead completes the reference after a file is read.
 */
public interface ReferenceBase
{
    void refresh(pivot.PivotCache cache) throws com.mirafen.CellException;

    void finishRead();
}
