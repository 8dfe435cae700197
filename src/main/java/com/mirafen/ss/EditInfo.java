package com.mirafen.ss;

import ui.TextAreaHost;

/**
 * The edit in progress in a sheet view, as the view and its controller see it: an edit of the
 * cell itself (in the cell or in the edit bar), or of another text (a sheet name, a text box).
 */
public interface EditInfo {

    /** True when the edit enters a cell's value. */
    boolean isCellEdit();

    /** The in-cell multi-font text area of the edit; null while there is none. */
    TextAreaHost getMFTextArea();

    void requestFocus();

    /** True when the text may take font formats (plain text, not a formula). */
    boolean usesFontFormat();

    /** Opens the edit's context menu at the point. */
    void rightClick(int x, int y);
}
