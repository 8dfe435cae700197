package ui;

import java.util.EventListener;

/** Told of every change of a text area's text or selection (the controller of an edit is one). */
public interface TextAreaListener extends EventListener {

    /**
     * @param textArea the text area that changed
     * @param type     what changed, as the text area reports it
     * @param start    where the change starts
     * @param length   how far it reaches
     */
    void update(TextArea textArea, int type, int start, int length);
}
