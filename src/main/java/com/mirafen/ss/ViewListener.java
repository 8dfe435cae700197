package com.mirafen.ss;

/**
 * Told by a sheet view of its changes: the component that shows the view (the View) follows them
 * to update its own state and tell its listeners.
 */
public interface ViewListener {

    /** The view needs its window controls (the edit bar, the scrollbars) updated. */
    void viewUpdate();

    /** The selection moved. */
    void selectionChanged();

    /** What the view shows changed: another sheet, the zoom, the panes. */
    void viewChanged();

    /** The book changed. */
    void modified();
}
