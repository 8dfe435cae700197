package com.mirafen.ss;

/**
 * The listener of a combo box that shows the box's list in a popup: the keys that move the
 * selection of a closed or open box go to that popup.
 */
public interface PopupSelectionListener extends SelectionListener
{
    /** The open list of the box; null while it is closed. */
    ListSelectionAdjuster getPopup();
}
