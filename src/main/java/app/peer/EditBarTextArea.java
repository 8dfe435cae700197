/*
 * Wraps a word-wrapping JTextArea and a minimize button in one panel so the edit bar can treat the
 * pair as a single TextArea. Document and caret events from the inner area become update calls on
 * the registered TextAreaListeners, each round under the group's lock when there is a group. Key,
 * focus and mouse listeners are redirected to the inner area. The button only asks the owner to
 * toggle, while setMinimized sets the arrow and the scroll-bar policy. syncTo lets two areas share
 * one document, and destroy detaches the listeners.
 */
package app.peer;

import com.mirafen.spreadsheet.Minimizable;
import com.mirafen.util.CellGroup;

import ui.TextArea;
import ui.TextAreaListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/**
 * The text field of the edit bar: a text area of one or more rows, with a button at its right
 * that minimizes the bar to one row or opens it again. Its listeners (the edit bar, the view's
 * controller) are told of every edit and caret move while the group's lock is held.
 */
public class EditBarTextArea extends JPanel implements TextArea, DocumentListener, CaretListener, ActionListener {

    public static final long serialVersionUID = 1L;

    /**
     * May be null; notifyListeners then calls the listeners without taking any lock.
     */
    private final transient CellGroup group;
    private final transient Minimizable owner;
    private final JTextArea text = new JTextArea();
    private final JScrollPane scroll = new JScrollPane(text);
    private final JButton minimizeButton = new JButton();
    /**
     * A Vector, so add, remove and the snapshot in notifyListeners are each synchronized on the
     * list itself.
     */
    private transient Vector<TextAreaListener> listeners = new Vector<TextAreaListener>();
    private boolean minimized;

    public EditBarTextArea(CellGroup group, Minimizable owner) {
        super(new BorderLayout());
        this.group = group;
        this.owner = owner;
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        add(scroll, BorderLayout.CENTER);
        minimizeButton.setMargin(new java.awt.Insets(0, 2, 0, 2));
        minimizeButton.setFocusable(false);
        minimizeButton.addActionListener(this);
        add(minimizeButton, BorderLayout.EAST);
        // Gives the button its first arrow and the open scroll-bar policy; before this call the
        // button has no text.
        setMinimized(false);
        text.getDocument().addDocumentListener(this);
        text.addCaretListener(this);
    }

    /** Shows one row and the button that opens the bar, or all rows and the button that closes it. */
    public void setMinimized(boolean minimized) {
        this.minimized = minimized;
        // A down arrow offers to open a minimized bar, an up arrow to close an open one.
        minimizeButton.setText(minimized ? "\u25BC" : "\u25B2");
        // A minimized bar never shows a vertical scroll bar, so none takes width from the text.
        scroll.setVerticalScrollBarPolicy(minimized ? JScrollPane.VERTICAL_SCROLLBAR_NEVER
            : JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // The layout has to be redone because the scroll pane's policy may have changed.
        revalidate();
    }

    public boolean isMinimized() {
        return minimized;
    }

    public void setShowMinimizeButton(boolean show) {
        minimizeButton.setVisible(show);
    }

    /** Key, focus and mouse listeners (the view's adapter) go to the text area, where keys and clicks land. */
    @Override
    public void addKeyListener(KeyListener listener) {
        text.addKeyListener(listener);
    }

    @Override
    public void removeKeyListener(KeyListener listener) {
        text.removeKeyListener(listener);
    }

    @Override
    public void addFocusListener(FocusListener listener) {
        text.addFocusListener(listener);
    }

    @Override
    public void removeFocusListener(FocusListener listener) {
        text.removeFocusListener(listener);
    }

    @Override
    public void addMouseListener(MouseListener listener) {
        text.addMouseListener(listener);
    }

    @Override
    public void removeMouseListener(MouseListener listener) {
        text.removeMouseListener(listener);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only asks the owner; this panel's minimized flag changes only when setMinimized is
        // called.
        owner.toggleMinimized();
    }

    private void notifyListeners(int type, int start, int length) {
        // With no listeners the group's lock is never taken.
        if (listeners.isEmpty()) {
            return;
        }
        if (group != null) {
            group.getLock();
        }
        try {
            // Works on a snapshot, so a listener that adds or removes listeners inside update does
            // not disturb this loop.
            Object[] all = listeners.toArray();
            for (int i = 0; i < all.length; i++) {
                ((TextAreaListener) all[i]).update(this, type, start, length);
            }
        } finally {
            // Released in finally, so a listener that throws does not leave the group locked.
            if (group != null) {
                group.releaseLock();
            }
        }
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        // The type codes passed on are 1 for an attribute change, 2 for an insert, 3 for a removal
        // and 4 for a caret move.
        notifyListeners(1, e.getOffset(), e.getLength());
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        notifyListeners(2, e.getOffset(), e.getLength());
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        notifyListeners(3, e.getOffset(), e.getLength());
    }

    @Override
    public void caretUpdate(CaretEvent e) {
        // The range runs from the lower end of the selection, whichever side the caret is on: dot
        // 7 and mark 3 give start 3 and length 4, and a bare caret gives length 0.
        notifyListeners(4, Math.min(e.getDot(), e.getMark()), Math.abs(e.getDot() - e.getMark()));
    }

    @Override
    public char charAt(int index) {
        try {
            return text.getDocument().getText(index, 1).charAt(0);
        } catch (BadLocationException e) {
            // An index outside the document gives the char 0 instead of an exception.
            return 0;
        }
    }

    @Override
    public int indexOf(char c) {
        return text.getText().indexOf(c);
    }

    @Override
    public String getText() {
        return text.getText();
    }

    @Override
    public void setText(String value) {
        text.setText(value);
    }

    @Override
    public void setCheckedText(String value) {
        // An equal value is skipped, so no remove-and-insert pair of document events reaches the
        // listeners and the caret stays put.
        if (!value.equals(text.getText())) {
            text.setText(value);
        }
    }

    @Override
    public void replaceSelection(String content) {
        text.replaceSelection(content);
    }

    @Override
    public void select(int start, int end) {
        text.select(start, end);
    }

    @Override
    public int getSelectionStart() {
        return text.getSelectionStart();
    }

    @Override
    public int getSelectionEnd() {
        return text.getSelectionEnd();
    }

    @Override
    public void setCaretPosition(int position) {
        text.setCaretPosition(position);
    }

    @Override
    public void requestFocus() {
        text.requestFocus();
    }

    @Override
    public boolean isFocus() {
        return text.isFocusOwner();
    }

    @Override
    public boolean isEditable() {
        return text.isEditable();
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = text.getPreferredSize();
        // The width leaves room for the button beside the text, while the height is the text's
        // alone.
        return new Dimension(size.width + minimizeButton.getPreferredSize().width, size.height);
    }

    @Override
    public int getNumRows() {
        // Never reports fewer than one row.
        return Math.max(1, text.getLineCount());
    }

    @Override
    public void addListener(TextAreaListener listener) {
        // A listener already registered is not added again, so it is never told of one change
        // twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(TextAreaListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void removeAllListeners() {
        listeners.clear();
    }

    @Override
    public Object getNativeTextComponent() {
        return text;
    }

    @Override
    public void syncTo(TextArea sync) {
        if (sync != null) {
            // The old document is unhooked first; otherwise its edits would keep calling this
            // area's listeners after the switch.
            text.getDocument().removeDocumentListener(this);
            // Both areas now edit one document, so text typed in either shows in both; the cast
            // needs sync's native component to be a JTextComponent.
            text.setDocument(((JTextComponent) sync.getNativeTextComponent()).getDocument());
            text.getDocument().addDocumentListener(this);
        }
    }

    @Override
    public void destroy() {
        // After these steps no document or caret change reaches any listener, though the panel
        // stays in its parent.
        removeAllListeners();
        text.getDocument().removeDocumentListener(this);
        text.removeCaretListener(this);
    }
}
