package com.mirafen.drawing;

/**
 * Told what happens to the drop-down list of a combo box: shown at a size, an item chosen, or
 * closed without a choice.
 */
public interface SelectionListener
{
    void onShow(int itemWidth, int listHeight);

    void onSelection();

    void onCancel();
}
