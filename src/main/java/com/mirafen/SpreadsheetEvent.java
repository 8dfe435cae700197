/*
 * Event that carries its source and one SpreadsheetEventType, fixed at construction and read back
 * through getType.
 */
package com.mirafen;

import java.util.EventObject;

public class SpreadsheetEvent extends EventObject {

  private SpreadsheetEventType type;

	public SpreadsheetEvent(Object source, SpreadsheetEventType type) {
    super(source);

    this.type = type;
  }
  public SpreadsheetEventType getType()
  {
    return type;
  }
}
