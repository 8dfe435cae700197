package com.mirafen.drawing;

/**
 * A controller that edits the text of textboxes.
 */
public interface TextboxEditSupport
{
}
