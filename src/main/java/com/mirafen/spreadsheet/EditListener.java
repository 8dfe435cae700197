package com.mirafen.spreadsheet;

import com.mirafen.util.CharBuffer;

/**
 * Hears the cell edits of a view's controller: an edit starting, ending and being cancelled. A
 * listener that answers true to startEdit or endEdit vetoes it.
 */
public interface EditListener {

    boolean startEdit(CharBuffer editText, boolean manualEdit);

    boolean endEdit(CharBuffer editText, boolean manualEdit);

    void cancelEdit();
}
