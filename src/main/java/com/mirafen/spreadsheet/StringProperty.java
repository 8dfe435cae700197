/*
 * Wraps one string for the copy framework, which makes a blank instance with newInstance and then
 * fills it from the source with copy.
 */
package com.mirafen.spreadsheet;

import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.ObjectBase;

/**********************************************************
 * Holds a single string value that can be copied
 * together with its owner.
 **********************************************************/
class StringProperty extends ObjectBase {
    String value;

    public CopyableNode newInstance(com.mirafen.util.UndoContext context) {
        return new StringProperty();
    }

    public void copy(ArrayValue src, com.mirafen.util.UndoContext context) {
        // Shares the source's string reference; Java strings are immutable, so neither copy can
        // change the other's value.
        setValue(((StringProperty) src).value);
    }

    void setValue(String value) {
        this.value = value;
    }
}
