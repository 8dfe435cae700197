package com.mirafen.drawing;

import com.mirafen.paint.RegionRect;
import com.mirafen.ss.ClientTextbox;
import ui.TextAreaHost;

/**
 * What a drawing view asks of the controller of its client: the editing of the text of a shape's
 * textbox in place.
 */
public interface ClientController
{
    boolean isEditTextbox(ClientTextbox textbox);

    void startEditTextbox(ClientTextbox textbox, RegionRect bounds);

    void endEditTextbox(boolean commitValue);

    TextAreaHost getEditTextboxArea();
}
