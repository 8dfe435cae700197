package com.mirafen.drawing;

/**
 * A controller that edits the text of textboxes: the name under which the sheet controller
 * is the drawing's ClientController.
 */
public interface TextboxEditSupport extends ClientController
{
}
