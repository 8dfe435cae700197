package com.mirafen.spreadsheet;

import java.awt.Color;

/**
 * A condition value (type and value) with an RGB color: a point of a color scale.
 */

public class FormatColor extends com.mirafen.ss.ConditionValue {

  /** The format color. */
  private Color formatColor;

  /** Default constructor. */
  public FormatColor() {
  }

  /**
   * Constructor.
   * 
   * @param index       required index
   * @param name        custom name
   * @param formatColor the format color
   */
  public FormatColor(int index, String name, Color formatColor) {
    super(index, name);
    this.formatColor = formatColor;
  }

  /**
   * Sets the format color.
   * 
   * @param formatColor color
   */
  public void setFormatColorRGB(Color formatColor) {
    // The color is stored as given, including null.
    this.formatColor = formatColor;
  }

  /**
   * Returns the format color.
   * 
   * @return the format color
   */
  public Color getFormatColorRGB() {
    // Null after the default constructor until a color is set.
    return formatColor;
  }
}
