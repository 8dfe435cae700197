package com.mirafen.tools;

import javax.swing.JScrollPane;

/**
 * A scrolling text area whose text is drawn antialiased: the area inside is an
 * {@link AntialiasedTextArea} that keeps this pane as its owner.
 */
public class JTextAreaEX extends JScrollPane {

  public JTextAreaEX(int rows, int columns) {
    setViewportView(new AntialiasedTextArea(this, rows, columns));
  }
}
