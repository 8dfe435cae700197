package com.mirafen.util;

import javax.swing.JComponent;

/**
 * Told of each component that the spreadsheet panel adds to its view, and of the view itself when
 * the listener is added, so the host can set up the components it shows.
 */
public interface ComponentAddedListener {

    void handleComponentAdded(JComponent component);
}
