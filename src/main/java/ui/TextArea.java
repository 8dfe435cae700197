package ui;

import java.awt.Dimension;

/**
 * A text area of the view: the in-cell editor, the edit bar's text, a text box. The cell editor
 * and the controller read and change its text and selection through these members, and listen
 * to its changes. app.sheet.ui.StyledTextPane is the Swing one.
 */
public interface TextArea extends UIComponent {

    char charAt(int index);

    int indexOf(char c);

    String getText();

    void setText(String text);

    /** Sets the text only when it differs from the text shown. */
    void setCheckedText(String text);

    void replaceSelection(String content);

    void select(int start, int end);

    int getSelectionStart();

    int getSelectionEnd();

    void setCaretPosition(int position);

    void requestFocus();

    boolean isFocus();

    boolean isEditable();

    boolean isShowing();

    Dimension getPreferredSize();

    int getNumRows();

    void setBounds(int x, int y, int width, int height);

    void addListener(TextAreaListener listener);

    void removeListener(TextAreaListener listener);

    void removeAllListeners();

    /** The toolkit's own text component behind this one. */
    Object getNativeTextComponent();

    /** Shares the text of the other area, so that both show and edit the same text. */
    void syncTo(TextArea sync);
}
