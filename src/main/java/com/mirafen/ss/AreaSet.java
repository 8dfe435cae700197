package com.mirafen.ss;

/**
 * A list of cell areas, such as a multiple selection or the region that an undo restores.
 */
public interface AreaSet
{
    int getAreaCount();

    TAreaConst getAreaConst(int index);
}
