/*
 * Growable list of IntPair elements: pairs are added by value and read back by position.
 */
package com.mirafen.ss;

import com.mirafen.CellException;
import com.mirafen.util.Array;

/**
 * List of integer pairs.
 *
 */
class PairList
    extends Array
{

    PairList()
    {
        super(IntPair.class);
    }

    void addPair(int i1, int i2)
        throws CellException
    {
        add(new IntPair(i1, i2));
    }

    IntPair getPair(int pos) {
        return (IntPair)elements[pos];
    }


}
