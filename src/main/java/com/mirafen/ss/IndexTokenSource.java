package com.mirafen.ss;

import com.mirafen.util.GroupStringParser;

/**
 * Reads the index tokens of a formula that refers to fields and items by name, such as a pivot
 * table's calculated field: the parser asks it for the next one when nothing else matched.
 */
public interface IndexTokenSource
{
    /**
     * Reads the field or item name at the parser's position; true, and past it, when there is one.
     */
    boolean getNextIndexToken(GroupStringParser parser) throws com.mirafen.CellException;

    /** The token id of the name last read. */
    short getCurrentTokenID();

    /** The index of the field or item last read. */
    int getCurrentIndex();

    /** Sets value to the value of the field or item with the index, for the cell being computed. */
    void getValue(int index, com.mirafen.util.DS value);

    /** Sets text to the name of the field or item with the index, as a formula spells it. */
    void getUnparseText(int index, com.mirafen.util.CollationWeightTable collation, com.mirafen.util.CharBuffer text);
}
