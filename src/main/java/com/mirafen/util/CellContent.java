package com.mirafen.util;

/**
 * What a cell holds, as the painter asks it: whether there is anything to show.
 */
public interface CellContent {

    boolean isEmpty();
}
