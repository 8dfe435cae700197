package com.mirafen.ss;

import com.mirafen.spreadsheet.Controller;

import ui.TextArea;
import ui.TextAreaHost;

import com.mirafen.mvc.TextEditOwner;
import com.mirafen.paint.Font;
import com.mirafen.paint.LineText;
import com.mirafen.paint.FontRunList;
import com.mirafen.util.CharBuffer;

/** Manages the state of the in-cell editor.
 *
 */
public class CellEditor
    implements EditInfo,  TextEditOwner
{

    /**
     * Editing flag. isActive also requires a current editor.
     */
    private boolean active;

    /** Editor for the whole cell text. */
    public TextArea cellEditor;

    private TextArea currentEditor;

    /** reference to main controller */
    private Controller controller;

    /** Text, font runs and alignment shared by all editors. */
    private LineText lineText;


    /** Multi-font text area used for editing inside the cell; created lazily. */
    private TextAreaHost inCellTextArea;

    /** editor that was current before the last switch */
    private TextArea previousEditor = null;

    /**
     * Cleared whenever switchEditor moves away from a current editor.
     */
    boolean textSynced;

    boolean focusRequested;

    int caretPosition;

    int anchorPosition;

    private Controller.SelectionState selectionState;

    /** Whether the edit was started in enter mode, where arrow keys end it. */
    public boolean enterMode;

    /** Start and end of the reference last inserted into the text; -1 when there is none. */
    public int refStart = -1;

    public int refEnd = -1;

    /** Whether a typed '%' is completed as a percent entry. */
    public boolean autoPercent;

    public CellEditor(Controller controller)
    {
        this.controller = controller;
        lineText = new LineText();
        selectionState = controller.newSelectionState();
    }

    /** The controller whose edit this is. */
    public Controller getOwner()
    {
        return controller;
    }

    public TextArea getCurrentEditor()
    {
        return currentEditor;
    }

    public void setCurrentEditor(TextArea editor)
    {
        currentEditor = editor;
    }

    public TextAreaHost getMFTextArea()
    {
        return getInCellTextArea();
    }

    public boolean isCellEdit()
    {
        return true;
    }

    /**
     * Focus is forwarded only while active, because currentEditor may be null otherwise.
     */
    public void requestFocus()
    {
        if (isActive())
            currentEditor.requestFocus();
    }

    /**
     * Font formatting is offered only for plain text and never for formulas.
     */
    public boolean usesFontFormat()
    {
        return isActive() && !isFormula();
    }

    public void rightClick(int x, int y)
    {
    }

    public void setEditing(boolean active_)
    {
        active = active_;
    }

    public SSView getView()
    {
        return controller.getSSView();
    }

    public boolean isActive()
    {
        return active && currentEditor != null;
    }

    /** Return whether the current editor edits the cell itself. */
    public boolean isEditingCell()
    {
        return isActive() &&
            (currentEditor == cellEditor || currentEditor == inCellTextArea);
    }

    /** Return whether current editor represents formula. */
    public boolean isFormula()
    {
        // isEditingCell guarantees that currentEditor is non-null before charAt is called.
        return isEditingCell() && currentEditor.charAt(0) == '=';
    }

    /** Whether the previous editor, or else the current one, is the cell editor. */
    public boolean isCurrentCellEditor()
    {
        // Once any switch has happened, the previous editor decides the answer.
        return previousEditor != null ? previousEditor == cellEditor :
            currentEditor != null && currentEditor == cellEditor;
    }

    /**
     * Returns false when the editor, after mapping the native control to the text area, is already
     * current. The old editor's text is saved into lineText before the new editor is synced from
     * it. Passing null saves the text and leaves no current editor.
     */
    public boolean switchEditor(TextArea editor)
    {
        // The native control of the in-cell text area stands for the text area itself.
        if (inCellTextArea != null &&
            editor == inCellTextArea.getNativeTextArea())
        {
            editor = inCellTextArea;
        }
        if (editor == currentEditor)
        {
            return false;
        }

        if (currentEditor != null)
        {
            previousEditor = currentEditor;
            textSynced = false;
            // refreshFromEditor reads currentEditor, so it must run before the field is
            // reassigned.
            refreshFromEditor();
        }
        currentEditor = editor;
        if (editor != null)
        {
            syncEditor(currentEditor);
            editor.addListener(controller);
        }
        return true;
    }

    public TextAreaHost getInCellTextArea()
    {
        return inCellTextArea;
    }

    /** Creates a text area through the view adapter when none is given. */
    TextAreaHost ensureTextArea(TextAreaHost inCell, int options)
    {
        if (inCell == null)
        {
            inCell = ((SSViewFactory)getView().getAdapter()).
                createInCellTextArea(controller.getSSView(), this, options, false);
        }
        return inCell;
    }

    /** Creates the in-cell text area once and links the given editor to it. */
    public TextAreaHost createTextArea(TextArea editor, int options)
    {
        if (inCellTextArea == null)
        {
            inCellTextArea = ensureTextArea(null, options);
            inCellTextArea.setWantsMouseEvents(false);

            inCellTextArea.addListener(controller);
            if (editor != null) {
                inCellTextArea.addSync(editor);
                editor.addListener(controller);
            }
        }
        return inCellTextArea;
    }

    /**
     * Detaches all listeners so the released area no longer notifies the controller. The next
     * createTextArea builds a fresh one.
     */
    public void releaseTextArea()
    {
        if (inCellTextArea != null) {
            inCellTextArea.removeListener(controller);
            inCellTextArea.removeAllListeners();
            inCellTextArea = null;
        }
    }

    @Override
    public String toString()
    {
        return super.toString();
    }

    public void resetEditor(Font font)
    {
        setText("");
        setFont(font);
        setHorizontalAlignment(1);
        setWordWrap(true);
    }

    public void setText(String text)
    {
        lineText.setText(text);
    }

    public void setFont(Font font)
    {
        lineText.setFont(font);
    }


    /**
     * A null list keeps the current runs.
     */
    public void setRuns(FontRunList runs)
    {
        if (runs != null) {
            lineText.setRuns(runs);
        }
    }

    public void setHorizontalAlignment(int align)
    {
        lineText.setHorizontalAlignment(align);
    }

    public void setVerticalAlignment(int align)
    {
        lineText.setVerticalAlignment(align);
    }

    public void setWordWrap(boolean wordWrap)
    {
        lineText.setWordWrap(wordWrap);
    }

    /**
     * Text areas receive the full LineText, including font runs, while plain editors get only the
     * text. When the cell editor is synced, the in-cell area is updated as well so the two stay
     * the same.
     */
    void syncEditor(TextArea editor)
    {
        if (editor instanceof TextAreaHost)
        {
            ((TextAreaHost)editor).set(lineText);
        }
        else
            editor.setCheckedText(lineText.getText());

        if (editor == cellEditor && inCellTextArea != null)
        {
            inCellTextArea.set(lineText);
        }
    }

    public void selectRange(int start, int end)
    {
        currentEditor.select(start, end);
    }


    /**
     * Copies the showing editor's state back into lineText. Nothing happens if no editor is
     * current or it is hidden. While the in-cell area exists, the cell editor's state is read from
     * it so that font runs are kept.
     */
    public void refreshFromEditor()
    {
        if (currentEditor == null || !currentEditor.isShowing())
            return;

        if (currentEditor == cellEditor)
        {
            if (inCellTextArea == null)
                lineText.setText(cellEditor.getText());
            else
                inCellTextArea.get(lineText);
        }
        else if (currentEditor == inCellTextArea)
        {
            inCellTextArea.get(lineText);
        }
        else if (currentEditor instanceof TextAreaHost)
        {
            ((TextAreaHost)currentEditor).get(lineText);
        }
        else
        {
            lineText.setText(currentEditor.getText());
        }
    }

    public FontRunList getRuns()
    {
        return lineText.getRuns();
    }

    public CharBuffer getCharBuffer()
    {
        return lineText.getCharBuffer();
    }

    public static String getEditorText(TextArea editor)
    {
        return editor.getText();
    }


    /** Whether the text or font runs shown by the current editor
     * differ from the stored text state.
     */
    public boolean isModified()
    {
        if (currentEditor == null || !currentEditor.isShowing())
            return false;

        if (!getCharBuffer().equals(getEditorText(currentEditor)))
            return true;

        return inCellTextArea == null ? false :
            !getRuns().equals( inCellTextArea.getRuns() );
    }

    public Controller.SelectionState getSelectionState()
    {
        return selectionState;
    }
}
