package ui;

import app.sheet.ui.EditorScrollPane;
import app.sheet.ui.StyledTextPane;

import com.mirafen.mvc.ViewAdapter;
import com.mirafen.paint.Bounds;
import com.mirafen.paint.Font;
import com.mirafen.paint.FontRunList;
import com.mirafen.paint.LineText;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * The multi-font text area of a view: the in-cell editor, or a text box while it is edited. It
 * holds the Swing text pane (inside a clipping scroll pane when the area clips), moves a whole
 * LineText (text, font runs, alignment) in and out of it, and, with auto size on, grows within
 * the minimum and maximum rectangles as the text grows, asking its sizer for the place.
 */
public class TextAreaHost implements TextArea, TextAreaListener {

    private final ViewAdapter adapter;
    private final StyledTextPane textArea;
    /** The clipping scroll pane around the text pane; null when the area does not clip. */
    private final EditorScrollPane clipPane;
    private TextAreaSizer sizer;
    private boolean autoSize;
    private final Rectangle minSize = new Rectangle();
    private final Rectangle maxSize = new Rectangle();
    /** The font runs last set through set(LineText), to tell whether the user changed a font. */
    private FontRunList setRuns;

    public TextAreaHost(ViewAdapter adapter, StyledTextPane textArea, EditorScrollPane clipPane) {
        this.adapter = adapter;
        this.textArea = textArea;
        this.clipPane = clipPane;
    }

    public ViewAdapter getAdapter() {
        return adapter;
    }

    /** The text pane itself, the text area that the pane's listeners are told of. */
    public TextArea getNativeTextArea() {
        return textArea;
    }

    /** The component to add to the view: the clipping pane, or else the text pane. */
    public Component getNativeComponent() {
        return clipPane != null ? clipPane : textArea;
    }

    public void setWantsMouseEvents(boolean wantsMouseEvents) {
        textArea.setWantsMouseEvents(wantsMouseEvents);
    }

    /** Makes the other area show and edit this area's text. */
    public void addSync(TextArea other) {
        other.syncTo(textArea);
    }

    /** Shows the line's text in its fonts and alignment. */
    public void set(LineText line) {
        FontRunList runs = line.getRuns();
        String text = line.getText() == null ? "" : line.getText();
        textArea.setTxt(text, runs != null && runs.getNumFonts() > 0 ? runs.getFont(0) : null);
        if (runs != null) {
            for (int i = 1; i < runs.getNumFonts(); i++) {
                int start = runs.getFontPos(i);
                int end = i + 1 < runs.getNumFonts() ? runs.getFontPos(i + 1) : text.length();
                if (start < end) {
                    textArea.setFnt(runs.getFont(i), start, end - start);
                }
            }
        }
        textArea.setHorzAlign(line.getHorizontalAlignment());
        setRuns = textArea.getRuns();
    }

    /** Reads the text and its font runs back into the line. */
    public void get(LineText line) {
        line.setText(textArea.getTxt());
        line.setRuns(textArea.getRuns());
    }

    /** The fonts of the text as runs, read from the text pane. */
    public FontRunList getRuns() {
        return textArea.getRuns();
    }

    /** True when the fonts of the text differ from those that set(LineText) put there. */
    public boolean isFontChanged() {
        FontRunList runs = textArea.getRuns();
        return setRuns != null && !runs.equals(setRuns);
    }

    public void setInputFont(Font font) {
        textArea.setInputFont(font);
    }

    public void setScale(int zoom) {
        textArea.setScale(zoom);
    }

    public void setSizer(TextAreaSizer sizer) {
        this.sizer = sizer;
    }

    /** With auto size on, every change of the text fits the area to it again. */
    public void setAutoSize(boolean autoSize) {
        if (autoSize != this.autoSize) {
            this.autoSize = autoSize;
            if (autoSize) {
                textArea.addListener(this);
                fitToText();
            } else {
                textArea.removeListener(this);
            }
        }
    }

    /** The smallest rectangle the area takes (the cell), as left, top, right, bottom. */
    public void setMinSize(int left, int top, int right, int bottom) {
        minSize.setBounds(left, top, right - left, bottom - top);
    }

    /** The largest rectangle the area may grow to (the visible pane). */
    public void setMaxSize(int left, int top, int right, int bottom) {
        maxSize.setBounds(left, top, right - left, bottom - top);
    }

    @Override
    public void update(TextArea area, int type, int start, int length) {
        // A caret move (4) changes no size. The pane hears of an edit before its own views take
        // it in, so its preferred size is read once the edit's event is over.
        if (type != 4) {
            javax.swing.SwingUtilities.invokeLater(this::fitToText);
        }
    }

    /**
     * Grows the minimum rectangle to the text's preferred size, rightwards and downwards, within
     * the maximum rectangle, and takes it when the sizer agrees.
     */
    private void fitToText() {
        if (!autoSize || sizer == null || minSize.isEmpty()) {
            return;
        }
        Dimension preferred = textArea.getPreferredSize();
        Bounds bounds = new Bounds(minSize.x, minSize.y, Math.max(minSize.width, preferred.width),
            Math.max(minSize.height, preferred.height));
        if (!maxSize.isEmpty()) {
            if (bounds.x + bounds.width > maxSize.x + maxSize.width) {
                bounds.width = Math.max(minSize.width, maxSize.x + maxSize.width - bounds.x);
            }
            if (bounds.y + bounds.height > maxSize.y + maxSize.height) {
                bounds.height = Math.max(minSize.height, maxSize.y + maxSize.height - bounds.y);
            }
        }
        if (sizer.sizeTextArea(bounds)) {
            setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
        }
    }

    public void cut(Object target) {
        textArea.cut(target);
    }

    public void copy(Object target) {
        textArea.copy(target);
    }

    public void paste(Object target) {
        textArea.paste(target);
    }

    @Override
    public char charAt(int index) {
        return textArea.charAt(index);
    }

    @Override
    public int indexOf(char c) {
        return textArea.indexOf(c);
    }

    @Override
    public String getText() {
        return textArea.getText();
    }

    @Override
    public void setText(String text) {
        textArea.setText(text);
    }

    @Override
    public void setCheckedText(String text) {
        textArea.setCheckedText(text);
    }

    @Override
    public void replaceSelection(String content) {
        textArea.replaceSelection(content);
    }

    @Override
    public void select(int start, int end) {
        textArea.select(start, end);
    }

    @Override
    public int getSelectionStart() {
        return textArea.getSelectionStart();
    }

    @Override
    public int getSelectionEnd() {
        return textArea.getSelectionEnd();
    }

    @Override
    public void setCaretPosition(int position) {
        textArea.setCaretPosition(position);
    }

    @Override
    public void requestFocus() {
        getNativeComponent().requestFocus();
    }

    @Override
    public boolean isFocus() {
        return textArea.isFocus();
    }

    @Override
    public boolean isEditable() {
        return textArea.isEditable();
    }

    @Override
    public boolean isShowing() {
        return textArea.isShowing();
    }

    @Override
    public Dimension getPreferredSize() {
        return textArea.getPreferredSize();
    }

    @Override
    public int getNumRows() {
        return textArea.getNumRows();
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        getNativeComponent().setBounds(x, y, width, height);
    }

    @Override
    public void addListener(TextAreaListener listener) {
        textArea.addListener(listener);
    }

    @Override
    public void removeListener(TextAreaListener listener) {
        textArea.removeListener(listener);
    }

    @Override
    public void removeAllListeners() {
        textArea.removeAllListeners();
        autoSize = false;
    }

    @Override
    public Object getNativeTextComponent() {
        return textArea;
    }

    @Override
    public void syncTo(TextArea sync) {
        textArea.syncTo(sync);
    }

    @Override
    public void destroy() {
        removeAllListeners();
        textArea.destroy();
    }
}
