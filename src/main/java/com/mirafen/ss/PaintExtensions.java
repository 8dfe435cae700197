package com.mirafen.ss;

/**
 * Optional parts that a view adapter or a drawing context may offer the sheet painter; the painter
 * asks for each with instanceof and keeps its defaults without it.
 */
public final class PaintExtensions {

  private PaintExtensions() {
  }

  /** An adapter that sets the width and fill color of the selection frame. */
  public interface SelectionStyle {
    int getSelLineWidth();

    int getSelFillColor();
  }

  /** A drawing context that checks that its current font can show a text before it is drawn. */
  public interface FontChecker {
    void checkFontSupporting(String text);
  }
}
