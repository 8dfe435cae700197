package com.mirafen;

import com.mirafen.util.CharBuffer;

import java.util.EventObject;

public class StartEditEvent extends EventObject {
    /**
     * The caller supplies this buffer, and setEditString rewrites it in place rather than
     * replacing it.
     */
    private CharBuffer buffer;
    private boolean canceled = false;

    StartEditEvent(View view,CharBuffer editString) {
        super(view);
        this.buffer = editString;
    }

    /**
     * Returns the string that is about to be edited.
     */
    public String getEditString() {
        // Reflects any change made through setEditString.
        return buffer.toString();
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * @param x boolean true to cancel the event, false to continue.
     */
    public void setCanceled(boolean x) {
        canceled=x;
    }

    /** Set the edit string that the target cell should use. */
    public void setEditString(String string) {
        buffer.init(string);
    }
}
