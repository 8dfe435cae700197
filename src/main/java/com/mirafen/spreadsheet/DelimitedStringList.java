package com.mirafen.spreadsheet;

import com.mirafen.CellException;
import com.mirafen.util.ObjectBase;

/**
 * A list of items stored in a delimited string.
 */
class DelimitedStringList extends ObjectBase {
    /**
     * Items sit in chars with one separator between neighbours and none at the end. A null chars
     * means no items.
     */
    DelimitedStringList(char separator) {
        this.separator = separator;
    }

    void addItem(String item) throws CellException {
        insertItem(getItemCount(), item);
    }

    /**
     * Extracts one item from this delimited string.
     */
    String getItem(int index) throws CellException {
        int offset = startOfItem(index);
        return new String(chars, offset, itemLength(offset));
    }

    /**
     * Inserts an item, as a string, into this string.
     * 
     * @param index
     *            Zero for the first item.
     * @param item
     *            String to insert into this delimited string.
     */
    void insertItem(int index, String item) throws CellException {
        // index may equal the item count, which appends. Inserting "x" at 1 into "a,b" copies "a,"
        // (offset 2), writes "x" and a separator, then "b", giving "a,x,b" (3 + 1 + 1 = 5 chars).
        int itemCount = getItemCount();
        if (index < 0 || index > itemCount) {
            throwBadArgument();
            return;
        }

        int nOldChars = chars == null ? 0 : chars.length;
        int offsetInsert = index >= itemCount ? nOldChars
                : startOfItem(index);
        int len = item.length();
        char[] newChars = new char[nOldChars + len
                + (itemCount > 0 ? 1 : 0)];
        if (offsetInsert > 0)
            System.arraycopy(chars, 0, newChars, 0, offsetInsert);

        int newChar = offsetInsert;
        // An appended item gets its separator before it. An inserted item gets it after.
        if (index == itemCount && itemCount > 0)
            newChars[newChar++] = separator;

        item.getChars(0, len, newChars, newChar);
        newChar += len;
        if (index < itemCount)
            newChars[newChar++] = separator;

        if (nOldChars > offsetInsert) {
            System.arraycopy(chars, offsetInsert, newChars, newChar, nOldChars
                    - offsetInsert);
        }
        setChars(newChars);
    }

    /**
     * Removing index 1 from "a,b,c" cuts chars 2 to 4, giving "a,c". Removing index 2 cuts from 3
     * to the end, giving "a,b". Removing the only item leaves an empty array.
     */
    void removeItem(int index) throws CellException {
        int from = startOfItem(index);
        int to, length;

        to = from;
        // the last item also takes the separator before it
        if (index != 0 && index == getItemCount() - 1)
            --from;
        // skip the item and the separator after it
        while (to < (length = chars.length) && chars[to++] != separator) {
        }

        char[] newChars = new char[length - (to - from)];

        System.arraycopy(chars, 0, newChars, 0, from);
        System.arraycopy(chars, to, newChars, from, chars.length - to);
        setChars(newChars);
    }

    /**
     * Determines the number of characters in an item.
     */
    int itemLength(int start) {
        // Counts up to the next separator or the end of chars.
        int offset;
        for (offset = start; offset < chars.length && chars[offset] != separator; ++offset)
            ; // get the item.

        return offset - start;
    }

    /**
     * Gets the character offset for the beginning of any item within this
     * delimited string.
     */
    int startOfItem(int itemIndex) throws CellException {
        // For "a,b", index 0 gives 0 and index 1 gives 2. Index 2, or any index when chars is
        // null, throws CellException with code 2.
        if (chars != null) {
            for (int offset = 0; offset < chars.length;) {
                if (itemIndex-- == 0) {
                    return offset; // done!
                }

                while (offset < chars.length && chars[offset++] != separator)
                    ; // skip item.

                if (itemIndex == 0 && offset < chars.length)
                    return offset;

            }
        }

        throw new CellException((short) 2);
    }

    /**
     * Counts the number of items from within the delmited string.
     */
    int getItemCount() {
        // Each outer pass consumes one item and the separator after it, so "a,b,c" gives 3 and
        // null gives 0.
        int numItems = 0;
        if (chars != null) {
            for (int offset = 0; offset < chars.length; ++numItems)
                while (offset < chars.length && chars[offset++] != separator)
                    ; // get the item.

        }

        return numItems;
    }

    void setChars(char[] chars) {
        this.chars = chars;
    }

    char separator;

    char[] chars;
}
